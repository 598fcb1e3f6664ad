/*
 * Shared base for the installation workers. It holds the database, connection and device
 * repository, which subclasses use directly, and a private listener and device factory that are
 * reached only through helper methods. Subclasses call ensureMeterRegistered and createDevice.
 * These signal failure by throwing InstallationException with a DeviceCheckError, which the
 * subclass's run method turns into notifyError. The notify methods forward to the listener and do
 * nothing when it is null.
 */
package com.selvomex.readyapp.installation.worker;

import app.module.ModuleTypeResponse;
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

/**
 * Common functionality for all workers.
 */
abstract class BaseWorker implements Runnable {
    final MeterRepository database;
    final KmpConnection connectionProvider;
    final DeviceRepository deviceRepository;
    /**
     * May be null, since the constructor does not check it; every notify helper tests it before
     * calling.
     */
    private final WorkerListener listener;
    private final DeviceFactory deviceFactory;

    BaseWorker(MeterRepository database, KmpConnection connectionProvider, DeviceRepository deviceRepository,
               WorkerListener listener, DeviceFactory deviceFactory) {
        this.database = database;
        this.connectionProvider = connectionProvider;
        this.deviceRepository = deviceRepository;
        this.listener = listener;
        this.deviceFactory = deviceFactory;
    }

    /**
     * Stops with an error if the meter serial number is not in the database.
     */
    void ensureMeterRegistered(final String serialNumber) throws InstallationException {
        // Any non-null record counts as registered; none of its contents is checked here.
        CachedMeter cachedMeter = database.getMeterBySerialNumber(serialNumber);

        if (cachedMeter == null) {
            AppLog.logVerbose("BaseWorker", "Meter not in database: " + serialNumber);

            throw new InstallationException(DeviceCheckError.INVALID_METER);
        }
    }

    void notifyProgress(int progress, WorkerStep step) {
        WorkerListener listener = this.listener;
        if (listener != null) {
            listener.onProgress(progress, step);
        }
    }

    void notifyError(DeviceCheckError error) {
        WorkerListener listener = this.listener;
        if (listener != null) {
            listener.onError(error);
        }
    }

    void notifyComplete(EndpointDevice result, RadioProtocol resultType, boolean partial) {
        WorkerListener listener = this.listener;
        if (listener != null) {
            listener.onComplete(result, resultType, partial);
        }
    }

    /**
     * A null from the factory becomes UNSUPPORTED_METER, so callers never receive a null device.
     */
    InstallationModeDevice createDevice(ModuleTypeResponse moduleType) throws InstallationException {
        final InstallationModeDevice callInstallationMode = deviceFactory.createDevice(moduleType);
        if (callInstallationMode == null) {
            AppLog.logVerbose("BaseWorker", "Unsupported meter type: " + moduleType.toString());

            throw new InstallationException(DeviceCheckError.UNSUPPORTED_METER);
        }
        AppLog.logDebug("BaseWorker", callInstallationMode.toString());

        // The connection is set before returning, so every device a caller receives already has
        // the worker's connection provider attached.
        callInstallationMode.setConnection(connectionProvider);

        return callInstallationMode;
    }
}
