/*
 * Parses the command's payload into a file, then uses one DeviceUpdateHandler to find a module,
 * update it and close the session. The repository supplies identities of the given module type,
 * which are probed in list order until the address search succeeds. A session is then opened on
 * that address. The file is uploaded encrypted when it names this meter's serial, and plain
 * otherwise. The result of ending the session alone decides between DONE and
 * MODULE_COULD_NOT_BE_UPDATED.
 */
package com.selvomex.readyapp.commandrunners;

import com.selvomex.readyapp.ami.AmiAmrUtil;
import com.selvomex.readyapp.connection.KmpCommunicationDevice;
import com.selvomex.readyapp.connection.KmpConnection;
import com.selvomex.readyapp.db.model.OrderCommand;
import com.selvomex.readyapp.meter.DeviceIdentity;
import com.selvomex.readyapp.meter.DeviceRepository;
import com.selvomex.readyapp.meter.DeviceUpdateHandler;
import com.selvomex.readyapp.order.status.ErrorCode;
import com.selvomex.readyapp.order.status.JobState;
import com.selvomex.readyapp.order.status.ProgressTracker;
import com.selvomex.readyapp.order.status.StatusHolder;
import app.crypto.AesCbcX923Padding;
import app.module.ModuleTypeResponse;
import app.util.AppLog;
import f.b.b.crypto.dto.PackitFileDto;
import f.b.b.crypto.dto.PackitKeyDto;

import java.util.List;

/**
 * Runs the configuration (or update file) that a ValidateExecutePayload or
 * ValidateExecuteAuthenticatedPayload command carries: the first module whose address search
 * matches is checked against the from-validation, given the file (with the key entry the file
 * holds for this meter, if any) and checked against the to-validation. A module that fails the
 * from-validation but passes the to-validation already has the configuration.
 */
class ValidateExecutePayloadRunner extends CommandRunner {

    /**
     * Selects which device identities the repository lists as candidates.
     */
    private final ModuleTypeResponse moduleType;
    /**
     * Source of candidate identities; it is also handed to the update handler.
     */
    private final DeviceRepository deviceRegistry;

    ValidateExecutePayloadRunner(KmpCommunicationDevice meter, ModuleTypeResponse moduleType, OrderCommand command, ProgressTracker progress,
                                 KmpConnection bridge, DeviceRepository deviceRegistry) {
        super(meter, command, progress, bridge);
        this.moduleType = moduleType;
        this.deviceRegistry = deviceRegistry;
    }

    @Override
    public StatusHolder execute() {
        AppLog.logInfo("ValidateExecutePayloadRunner", "Running " + job.type + " - SN: " + meter.serialNumber);
        StatusHolder statusHolder = new StatusHolder();
        // Parsing and handler construction happen before the try, so an exception thrown here
        // reaches the caller instead of becoming a FAILED status.
        PackitFileDto file = AmiAmrUtil.parseCommandPayload(job.args, job.type);
        // The same handler serves the address search, the session, the upload and the close.
        DeviceUpdateHandler updateHandler = new DeviceUpdateHandler(bridge, new AesCbcX923Padding(), file, deviceRegistry);
        try {
            // -1 means no module was found. It stays -1 when the list is null or empty, or when
            // every writeRegisters call returns false.
            int moduleAddress = -1;
            List<DeviceIdentity> identityList = deviceRegistry.listDevices(moduleType);
            if (identityList != null) {
                for (DeviceIdentity id : identityList) {
                    // The first identity whose writeRegisters call returns true wins, and later
                    // identities are not tried. Example: for addresses 16 then 32 where only 32
                    // matches, 16 is tried first and 32 is chosen.
                    if (updateHandler.writeRegisters(id.address, file.kmpAddressSearch)) {
                        moduleAddress = id.address;
                        break;
                    }
                }
            }
            if (moduleAddress == -1) {
                AppLog.logVerbose("ValidateExecutePayloadRunner", "Device address search yielded no supported module");
                statusHolder.setStateWithError(JobState.FAILED, ErrorCode.COULD_NOT_FIND_ADDRESS_FOR_MODULE);
                // Returns early: no session is started or ended, and progress is left untouched.
                return statusHolder;
            }

            // The upload happens only when the session starts; endSession is still called below
            // either way.
            if (updateHandler.startSession(meter, moduleAddress)) {
                PackitKeyDto target = null;
                if (file.targets != null) {
                    for (PackitKeyDto entry : file.targets) {
                        // Entries are matched by exact serial number; the first match is used and
                        // later ones are ignored.
                        if (entry.serialNumber.equals(meter.serialNumber)) {
                            target = entry;
                            break;
                        }
                    }
                }
                if (target != null) {
                    // The handler reports step progress through the tracker's setStepProgress
                    // method reference.
                    updateHandler.uploadEncrypted(meter, moduleAddress, target, progress::setStepProgress);
                } else {
                    updateHandler.upload(meter, moduleAddress, progress::setStepProgress);
                }
            }
            // Runs whether or not startSession succeeded, and its return value alone sets the
            // final state.
            if (updateHandler.endSession(meter, moduleAddress)) {
                statusHolder.setState(JobState.DONE);
            } else {
                statusHolder.setStateWithError(JobState.FAILED, ErrorCode.MODULE_COULD_NOT_BE_UPDATED);
            }
        } catch (Exception e) {
            // The flag is set for every exception here, whatever its type.
            statusHolder.setStateWithErrorFlag(JobState.FAILED, ErrorCode.COMMUNICATION_ERROR, true);
            AppLog.logError("ValidateExecutePayloadRunner", "Could not run the configuration on meter: " + meter.serialNumber, e);
        }
        return statusHolder;
    }
}
