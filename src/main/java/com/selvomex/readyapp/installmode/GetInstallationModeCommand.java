/*
 * Checks whether the meter's module accepts an installation-mode request, without writing anything
 * to it. It reads ModuleInstallationsReq and then tests the low byte with ModuleInstallationFlags.
 * The read is addressed to the selected module when the device needs setup.
 */
package com.selvomex.readyapp.installmode;

import com.selvomex.readyapp.connection.KmpConnection;
import com.selvomex.readyapp.installation.mode.InstallationException;
import com.selvomex.readyapp.installation.mode.InstallationAbortedException;
import com.selvomex.readyapp.installation.mode2.InstallationModeDevice;
import com.selvomex.readyapp.installation.worker.WorkerStep;
import com.selvomex.readyapp.model.DeviceCheckError;

import kmp.message.RegisterId;

import app.util.AppLog;

public class GetInstallationModeCommand extends AbstractRegisterCommand {
    @Override
    public WorkerStep getType() {
        return WorkerStep.GET_DEVICE_STATUS;
    }

    @Override
    public void execute(KmpConnection connection, InstallationModeDevice device) throws InstallationException, InstallationAbortedException {
        long installations;
        if (device.isSetupRequired()) {
            installations = this.readRegisterByAddress(connection, RegisterId.ModuleInstallationsReq, device.getSelectedModule());
        } else {
            installations = this.readRegister(connection, RegisterId.ModuleInstallationsReq);
        }
        // Only the low byte of the register value holds the flags; for example 0x184 becomes 0x84,
        // which has bits 2 and 7 set.
        byte flags = (byte)(installations);
        AppLog.logInfo("GetInstallationModeCommand", ModuleInstallationFlags.describe(flags));

        // Support is checked before availability, so an unsupported module aborts instead of
        // reporting a temporary error. With 0x84, the support check passes and the unavailable
        // check then throws.
        if (!ModuleInstallationFlags.isSupported(flags)) {
            AppLog.logInfo("GetInstallationModeCommand", "Installation mode request NOT supported.");
            throw new InstallationAbortedException();
        }

        if (ModuleInstallationFlags.isUnavailable(flags)) {
            AppLog.logInfo("GetInstallationModeCommand", "Installation mode temporary not available.");
            throw new InstallationException(DeviceCheckError.INSTALLATION_MODE_NOT_AVAILABLE);
        }
    }
}
