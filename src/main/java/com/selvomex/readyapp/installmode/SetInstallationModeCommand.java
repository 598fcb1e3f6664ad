/*
 * Puts the meter's module into installation mode and verifies the result. It reads
 * ModuleInstallationsReq and rejects unsupported or unavailable modules as
 * GetInstallationModeCommand does. It then optionally writes a disable request, writes the enable
 * request and reads the register back. Each read and write goes to the selected module by address
 * when the device needs setup, otherwise in default mode, so isSetupRequired picks the path at
 * every step.
 */
package com.selvomex.readyapp.installmode;

import com.selvomex.readyapp.connection.KmpConnection;
import com.selvomex.readyapp.installation.mode.InstallationAbortedException;
import com.selvomex.readyapp.installation.mode.InstallationException;
import com.selvomex.readyapp.installation.mode2.InstallationModeDevice;
import com.selvomex.readyapp.installation.worker.WorkerStep;
import com.selvomex.readyapp.model.DeviceCheckError;

import kmp.message.NumericRegister;
import kmp.message.RegisterId;
import kmp.message.Unit;

import app.util.AppLog;

public class SetInstallationModeCommand extends AbstractRegisterCommand {
    @Override
    public WorkerStep getType() {
        return WorkerStep.ENABLING_INSTALLATION_MODE;
    }

    @Override
    public void execute(KmpConnection connection, InstallationModeDevice device) throws InstallationException, InstallationAbortedException {
        // A device flagged unsupported skips the step by returning normally, with no exception and
        // no meter traffic.
        if (!device.isSupported()){
            AppLog.logInfo("SetInstallationModeCommand", "Installation mode request is not supported, so we drop to run SetInstallationModeCommand.");
            return;
        }
        long installations;
        if (device.isSetupRequired()) {
            installations = this.readRegisterByAddress(connection, RegisterId.ModuleInstallationsReq, device.getSelectedModule());
        } else {
            installations = this.readRegister(connection, RegisterId.ModuleInstallationsReq);
        }

        byte flags = (byte)installations;
        AppLog.logInfo("SetInstallationModeCommand", ModuleInstallationFlags.describe(flags));

        if (!ModuleInstallationFlags.isSupported(flags)) {
            AppLog.logInfo("SetInstallationModeCommand", "Installation mode request NOT supported.");
            throw new InstallationAbortedException();
        }
        if (ModuleInstallationFlags.isUnavailable(flags)) {
            AppLog.logInfo("SetInstallationModeCommand", "Installation mode temporary not available.");
            throw new InstallationException(DeviceCheckError.INSTALLATION_MODE_NOT_AVAILABLE);
        }

        // When the transmit bit is already set, a disable request goes out before enabling. If
        // that write is not acknowledged, the step fails as a communication error before enabling
        // is tried.
        if (ModuleInstallationFlags.isTransmitting(flags)) {
            AppLog.logDebug("SetInstallationModeCommand", "Meter already in installation mode, we disable the telegram transmission first to restart timer in meter");

            byte value = ModuleInstallationFlags.getDisableValue();
            // The register object carries the request value; the short from getRfFlags is passed
            // separately to the write.
            NumericRegister register = new NumericRegister(RegisterId.ModuleInstallationsReq, Unit.number, (byte) 1, 0, value);

            if (device.isSetupRequired()) {
                if (!this.writeRegisterByAddress(connection, register, device.getSelectedModule(), device.getRfFlags())) {
                    AppLog.logInfo("SetInstallationModeCommand", "Failed to disable telegram transmission");
                    throw new InstallationException(DeviceCheckError.COMMUNICATION_ERROR_METER);
                }
            } else {
                if (!this.writeRegister(connection, register, device.getRfFlags())) {
                    AppLog.logInfo("SetInstallationModeCommand", "Failed to disable telegram transmission");
                    throw new InstallationException(DeviceCheckError.COMMUNICATION_ERROR_METER);
                }
            }
        }

        AppLog.logDebug("SetInstallationModeCommand", "Trying to enable installation mode");

        // The enable request is written whether or not the disable step ran; a missing
        // acknowledgement throws a communication error.
        byte requestValue = ModuleInstallationFlags.getEnableValue();
        NumericRegister request = new NumericRegister(RegisterId.ModuleInstallationsReq, Unit.number, (byte) 1, 0, requestValue);
        if (device.isSetupRequired()) {
            if (!this.writeRegisterByAddress(connection, request, device.getSelectedModule(), device.getRfFlags())) {
                AppLog.logInfo("SetInstallationModeCommand", "Failed to set installationsReq");
                throw new InstallationException(DeviceCheckError.COMMUNICATION_ERROR_METER);
            }
        } else {
            if (!this.writeRegister(connection, request, device.getRfFlags())) {
                AppLog.logInfo("SetInstallationModeCommand", "Failed to set installationsReq");
                throw new InstallationException(DeviceCheckError.COMMUNICATION_ERROR_METER);
            }
        }

        // The register is read again after writing, so success rests on the flags the module
        // reports and not only on the acknowledgement.
        if (device.isSetupRequired()) {
            installations = this.readRegisterByAddress(connection, RegisterId.ModuleInstallationsReq, device.getSelectedModule());
        } else {
            installations = this.readRegister(connection, RegisterId.ModuleInstallationsReq);
        }

        flags = (byte)installations;
        AppLog.logInfo("SetInstallationModeCommand", ModuleInstallationFlags.describe(flags));

        // Either bit counts as success: a readback of 0x02 or 0x01 passes, while 0x04, with only
        // the supported bit set, throws. The supported and unavailable bits are not rechecked on
        // this readback.
        boolean tm = ModuleInstallationFlags.isTransmitting(flags);
        boolean cm = ModuleInstallationFlags.isCallEnabled(flags);
        // Installation mode is active if the meter transmits or CALL is enabled
        if (!(cm | tm)) {
            AppLog.logDebug("SetInstallationModeCommand", "Unable to enable installation mode");
            throw new InstallationException(DeviceCheckError.COULD_NOT_SET_METER_IN_INSTALLATION_MODE_LINKIQ);
        }

        AppLog.logDebug("SetInstallationModeCommand", "Meter is set in installation mode");
    }
}
