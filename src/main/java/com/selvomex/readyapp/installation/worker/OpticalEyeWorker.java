/*
 * Runs on the manager's worker thread for the optical eye (BTO) path, talking to the meter
 * directly over the connection. Unlike the converter path, it opens the connection and creates the
 * installation mode device first, then reads the serial number from the meter and only afterwards
 * checks it against the database. After the installation steps it looks the meter up again. If the
 * cached record has no manufacturer, it reads one from the UniversalMeterID register. Both read
 * helpers catch their own errors and return null instead of throwing.
 */
package com.selvomex.readyapp.installation.worker;

import app.meter.identity.RequestBuilder;
import app.module.ModuleTypeResponse;
import app.serial2.GetSerialNoRequest;
import app.serial2.SerialNumberResponse;
import app.telegram.model.KmpLinkLayer;
import app.telegram.model.KmpPacket;
import app.util.AppLog;
import com.selvomex.readyapp.cache.CachedMeter;
import com.selvomex.readyapp.cache.MeterRepository;
import com.selvomex.readyapp.connection.KmpConnection;
import com.selvomex.readyapp.installation.mode.InstallationException;
import com.selvomex.readyapp.installation.mode2.InstallationModeDevice;
import com.selvomex.readyapp.radiosurvey.EndpointDevice;
import com.selvomex.readyapp.radiosurvey.RadioProtocol;
import com.selvomex.readyapp.meter.DeviceRepository;
import com.selvomex.readyapp.model.DeviceCheckError;
import kmp.factory.RegisterIdsRequest;
import kmp.factory.RegisterListResponse;
import kmp.message.KmpRegister;
import kmp.message.RegisterId;
import kmp.message.StringRegister;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Gets the meter identity, checks it against the database, creates the matching
 * installation mode device and communicates with the meter.
 */
public class OpticalEyeWorker extends BaseWorker {
    /**
     * Captures the three word characters after a leading digit, which must be followed by one or
     * more digits; for example, "1ABC23" gives "ABC". The ^ anchor means find only matches at the
     * start of the text.
     */
    private static Pattern universalIdPattern = Pattern.compile("^\\d(\\w{3})\\d+");

    public OpticalEyeWorker(MeterRepository database, KmpConnection connectionProvider,
                             DeviceRepository deviceRepository, WorkerListener listener,
                             DeviceFactory deviceFactory) {
        super(database, connectionProvider, deviceRepository, listener, deviceFactory);
    }

    @Override
    public void run() {
        AppLog.logDebug("OpticalEyeWorker", "Running optical eye worker");

        try {
            //
            // Connect to the meter.
            //

            notifyProgress(0, WorkerStep.CONNECTING);
            // readSerialNumber and readManufacturer take their timeout from getDefaultTimeoutSec instead.
            int timeoutSec = 10;
            // A short 10-second timeout for the first request, whose reply gives the module type.
            final ModuleTypeResponse moduleType = connectionProvider.openRequest(timeoutSec);
            // An unsupported meter fails here, before any serial number request is sent.
            final InstallationModeDevice installationMode = createDevice(moduleType);

            //
            // Make sure we know this meter.
            //
            notifyProgress(10, WorkerStep.GET_DEVICE_STATUS);
            // Returns null instead of throwing when the request fails or the reply has another
            // type. That null is then used as the device name and passed to ensureMeterRegistered.
            final String serialNumber = readSerialNumber();
            installationMode.setName(serialNumber);

            notifyProgress(20, WorkerStep.GET_DEVICE_STATUS);
            ensureMeterRegistered(serialNumber);

            //
            // Choose module.
            //

            notifyProgress(30, WorkerStep.GET_DEVICE_STATUS);
            if (installationMode.isVerificationRequired()) {
                installationMode.selectModule(deviceRepository.listDevices(moduleType));
            }

            //
            // Run through the installation steps.
            //
            notifyProgress(50, WorkerStep.GET_DEVICE_STATUS);
            while (installationMode.hasMoreSteps()) {
                // Progress and step are read from the device before each step runs, so listeners
                // see the step that is about to run.
                notifyProgress(installationMode.getProgressPercent(50), installationMode.getCurrentStep());
                installationMode.runCurrentStep();
            }

            notifyProgress(100, WorkerStep.DONE);

            //
            // Extract the info we need to prepare the end point device.
            //
            final CachedMeter device = database.getMeterBySerialNumber(serialNumber);
            // The manufacturer is read from the meter only when it is missing. The value is
            // written onto the cached meter object and can itself remain null if the read fails.
            if (device.manufacturerDevice == null) {
                device.manufacturerDevice = readManufacturer();
            }
            final EndpointDevice endpointDevice = new EndpointDevice(device);
            // isSupported is passed as the partial flag of onComplete.
            notifyComplete(endpointDevice, RadioProtocol.Wildcard, installationMode.isSupported());

        } catch (final InstallationException e) {
            notifyError(e.getError());

        } catch (Exception e) {
            AppLog.logError("OpticalEyeWorker", "Failed to set installation mode.", e);
            notifyError(DeviceCheckError.COULD_NOT_SET_METER_IN_INSTALLATION_MODE_LINKIQ);
        } finally {
            // Runs in every outcome; this worker only calls reset on the connection.
            connectionProvider.reset();
        }
    }

    /**
     * Requests only the UniversalMeterID register and parses the manufacturer from its text. An
     * exception, a reply that is not a register list, an empty list or a non-string register each
     * give null.
     */
    private String readManufacturer() {
        AppLog.logInfo("OpticalEyeWorker", "Getting manufacture");
        String manufacturer = null;

        try {
            List<RegisterId> registers = new ArrayList<>();
            registers.add(RegisterId.UniversalMeterID);

            final RegisterIdsRequest r = new RegisterIdsRequest(registers);
            final RequestBuilder b = new RequestBuilder(r);
            b.withDefaultMode();

            final KmpLinkLayer link = b.build();
            final KmpPacket reply = connectionProvider.sendCommand(connectionProvider.getDefaultTimeoutSec(), link);
            if (reply.command instanceof RegisterListResponse) {
                RegisterListResponse registerList = (RegisterListResponse) reply.command;

                if (registerList.registers.isEmpty()) {
                    AppLog.logInfo("OpticalEyeWorker", "Empty register response. Could not get manufacture from meter");
                } else {
                    // Only the first register is used, matching the single register that was
                    // requested.
                    KmpRegister register = registerList.registers.get(0);
                    AppLog.logInfo("OpticalEyeWorker", "Register read: " + register.toString());

                    if (register instanceof StringRegister) {
                        manufacturer = parseManufacturer(register.getText());
                        AppLog.logDebug("OpticalEyeWorker", "Manufacture is set to: " + manufacturer);
                    } else {
                        AppLog.logInfo("OpticalEyeWorker", "Unsupported register type! Could not get manufacture from meter");
                    }
                }
            }

        } catch (Exception e) {
            AppLog.logError("OpticalEyeWorker", "Failed to get manufacture: ", e);
        }

        return manufacturer;
    }

    /**
     * Trims the input, then returns the trimmed first capture group of universalIdPattern. It
     * returns null when the input is null or does not match at its start.
     */
    private String parseManufacturer(String universalMeterID) {
        if (universalMeterID == null) {
            AppLog.logInfo("OpticalEyeWorker", "universalMeterID was null");
            return null;
        }

        universalMeterID = universalMeterID.trim();
        Matcher m = universalIdPattern.matcher(universalMeterID);
        if (m.find()) {
            return m.group(1).trim();
        }

        AppLog.logInfo("OpticalEyeWorker", "Failed to extract manufacture from universalMeterID: " + universalMeterID);
        return null;
    }

    // Reads the serial number using the serial number request; null on failure.
    private String readSerialNumber() {
        AppLog.logInfo("OpticalEyeWorker", "Getting serial number");
        String serialNo = null;

        try {
            GetSerialNoRequest r = new GetSerialNoRequest();
            RequestBuilder b = new RequestBuilder(r);
            b.withDefaultMode();

            KmpLinkLayer link = b.build();
            KmpPacket reply = connectionProvider.sendCommand(connectionProvider.getDefaultTimeoutSec(), link);
            if (reply.command instanceof SerialNumberResponse) {
                // Converted to text with String.valueOf; this is the form later used for the
                // device name and the database lookup.
                serialNo = String.valueOf(((SerialNumberResponse) reply.command).serialNumber);
                AppLog.logDebug("OpticalEyeWorker", "GetSerialNoResponse returned: " + serialNo);
            }
        } catch (Exception e) {
            AppLog.logError("OpticalEyeWorker", "Failed to get serial number: ", e);
        }

        return serialNo;
    }
}
