/*
 * Runs on the manager's worker thread for the converter (BCU) path. It checks the communication
 * device's serial number against the meter database before any connection is made. It then opens a
 * session through the converter, builds the matching installation mode device and loops through
 * its steps while reporting progress. Failures from the helper checks arrive as
 * InstallationException and keep their specific error, while any other exception is reported as
 * the generic installation-mode error.
 */
package com.selvomex.readyapp.installation.worker;

import app.module.ModuleTypeResponse;
import app.util.AppLog;
import com.selvomex.readyapp.cache.MeterRepository;
import com.selvomex.readyapp.connection.KmpCommunicationDevice;
import com.selvomex.readyapp.connection.KmpConnection;
import com.selvomex.readyapp.installation.mode.InstallationException;
import com.selvomex.readyapp.installation.mode2.InstallationModeDevice;
import com.selvomex.readyapp.radiosurvey.EndpointDevice;
import com.selvomex.readyapp.radiosurvey.RadioProtocol;
import com.selvomex.readyapp.meter.DeviceRepository;
import com.selvomex.readyapp.model.DeviceCheckError;

/**
 * Checks the meter against the database, creates the matching installation
 * mode device and runs its steps through the converter.
 */
public class C2ConverterWorker extends BaseWorker {
    private final KmpCommunicationDevice communicationDevice;

    public C2ConverterWorker(MeterRepository database, KmpConnection connectionProvider,
                              DeviceRepository deviceRepository, KmpCommunicationDevice device,
                              WorkerListener listener, DeviceFactory deviceFactory) {
        super(database, connectionProvider, deviceRepository, listener, deviceFactory);

        this.communicationDevice = device;
    }

    @Override
    public void run() {
        AppLog.logDebug("C2ConverterWorker", "Running C2 converter worker");

        try {
            notifyProgress(0, WorkerStep.CONNECTING);
            // The check runs before the session opens, so an unknown meter fails at 0% without any
            // converter traffic.
            ensureMeterRegistered(communicationDevice.serialNumber);

            //
            // Connect to the converter.
            //
            notifyProgress(20, WorkerStep.CONNECTING);
            // The session timeout in seconds, passed to openSessionFor.
            int timeoutSec = 300;
            final ModuleTypeResponse moduleType = connectionProvider.openSessionFor(timeoutSec, communicationDevice);
            final InstallationModeDevice installationMode = createDevice(moduleType);
            // The device is named after the serial number supplied by the converter, because this
            // path never reads a serial number from the meter.
            installationMode.setName(communicationDevice.serialNumber);

            //
            // Choose module.
            //
            notifyProgress(30, WorkerStep.GET_DEVICE_STATUS);
            // A module is chosen from the repository's list for this module type only when the
            // device requires verification.
            if (installationMode.isVerificationRequired()) {
                installationMode.selectModule(deviceRepository.listDevices(moduleType));
            }

            //
            // Run through the installation steps.
            //
            notifyProgress(50, WorkerStep.GET_DEVICE_STATUS);
            while (installationMode.hasMoreSteps()) {
                // Progress and step are read from the device before each step runs, so the
                // reported step is the one about to run.
                notifyProgress(installationMode.getProgressPercent(50), installationMode.getCurrentStep());
                installationMode.runCurrentStep();
            }

            notifyProgress(100, WorkerStep.DONE);
            // The endpoint is built from the meter held by the connection, not from the database
            // record.
            EndpointDevice endpointDevice = new EndpointDevice(connectionProvider.getMeter());
            // isSupported is passed as the partial flag of onComplete.
            notifyComplete(endpointDevice, RadioProtocol.Wildcard, installationMode.isSupported());

        } catch (final InstallationException e) {
            notifyError(e.getError());

        } catch (Exception e) {
            AppLog.logError("C2ConverterWorker", "Failed to set installation mode.", e);
            notifyError(DeviceCheckError.COULD_NOT_SET_METER_IN_INSTALLATION_MODE_LINKIQ);
        } finally {
            connectionProvider.close();
            connectionProvider.reset();
        }
    }
}
