/*
 * Enables the meter's radio and wraps the write in an optional setup loop. It reads the device's
 * RF status register; when hasBit reports the bit in its low byte, it enters the setup loop
 * through the device's operation-state register. It then writes the RF status register, leaves the
 * setup loop through the normal-state register and reads back to confirm. The device object
 * supplies every register, the RF flags and the setup check, so this command only orders the reads
 * and writes.
 */
package com.selvomex.readyapp.installmode;

import com.selvomex.readyapp.connection.KmpConnection;
import com.selvomex.readyapp.installation.mode.InstallationException;
import com.selvomex.readyapp.installation.mode2.InstallationModeDevice;
import com.selvomex.readyapp.installation.worker.WorkerStep;
import com.selvomex.readyapp.model.DeviceCheckError;

import kmp.message.KmpRegister;
import kmp.message.NumericRegister;

import app.util.AppLog;

public class SetRadioCommand extends AbstractRegisterCommand {
    @Override
    public WorkerStep getType() {
        return WorkerStep.ENABLING_RADIO;
    }

    /**
     * Does nothing when the device has no operation-state register or the meter already holds its
     * raw value. Otherwise it asks the device whether setup is possible, based on a batch read of
     * the device's required registers, then writes the state and reads it back, throwing if any
     * step fails.
     */
    private void enterSetupLoop(KmpConnection connection, InstallationModeDevice device) throws InstallationException {
        NumericRegister register = device.getOperationState();
        if (register != null) {
            long value = this.readRegister(connection, register.registerId);
            if (value != register.getRawValue()) {
                AppLog.logInfo("SetRadioCommand", "Not in setup loop, trying to change state");
                if (!device.isSetupPossible(readRegisters(connection, device.getRequiredRegisters()))) {
                    AppLog.logInfo("SetRadioCommand", "Entering setup loop not possible, aborting");
                    throw new InstallationException(DeviceCheckError.COULD_NOT_SET_METER_IN_INSTALLATION_MODE_LINKIQ);
                }
                if (!this.writeRegister(connection, register, device.getRfFlags())) {
                    AppLog.logInfo("SetRadioCommand", "Could not enter setup loop, aborting");
                    throw new InstallationException(DeviceCheckError.COMMUNICATION_ERROR_METER);
                }
                long readback = this.readRegister(connection, register.registerId);
                if (readback != register.getRawValue()) {
                    AppLog.logInfo("SetRadioCommand", "Failed to change to setup loop, aborting");
                    throw new InstallationException(DeviceCheckError.COULD_NOT_SET_METER_IN_INSTALLATION_MODE_LINKIQ);
                }
                AppLog.logInfo("SetRadioCommand", "Meter is now in setup loop");
            } else {
                AppLog.logInfo("SetRadioCommand", "Already in setup loop");
            }
        } else {
            AppLog.logInfo("SetRadioCommand", "Setup loop not required");
        }
    }

    /**
     * Mirrors enterSetupLoop with the normal-state register, but only logs a failed write or
     * readback, so execute still reports its own result. A failing read here still throws.
     */
    private void exitSetupLoop(KmpConnection connection, InstallationModeDevice device) throws InstallationException {
        NumericRegister register = device.getNormalState();
        if (register != null) {
            long value = this.readRegister(connection, register.registerId);
            if (value != register.getRawValue()) {
                AppLog.logInfo("SetRadioCommand", "In setup loop, trying to change state");
                if (!this.writeRegister(connection, register, device.getRfFlags())) {
                    AppLog.logInfo("SetRadioCommand", "Failed to exit setup loop");
                }

                long readback = this.readRegister(connection, register.registerId);
                if (readback != register.getRawValue()) {
                    AppLog.logInfo("SetRadioCommand", "Failed to exit setup loop");
                } else {
                    AppLog.logInfo("SetRadioCommand", "Meter is now out of setup loop");
                }
            } else {
                AppLog.logInfo("SetRadioCommand", "Not in setup loop");
            }
        }
    }

    @Override
    public void execute(KmpConnection connection, InstallationModeDevice device) throws InstallationException {
        KmpRegister register = device.getRfStatus();
        // Only the low byte of the value is handed to hasBit; a true result is treated as radio
        // not enabled.
        long value = this.readRegister(connection, register.registerId);
        if (device.hasBit((byte)value)) {
            AppLog.logInfo("SetRadioCommand", "Radio not enabled, enabling radio now");
            enterSetupLoop(connection, device);

            boolean written = this.writeRegister(connection, register, device.getRfFlags());

            // The setup loop exit is attempted before the write result is checked, so a rejected
            // write does not by itself leave the meter in the setup loop.
            exitSetupLoop(connection, device);

            if (!written) {
                AppLog.logInfo("SetRadioCommand", "Could not set register value, aborting");
                throw new InstallationException(DeviceCheckError.COMMUNICATION_ERROR_METER);
            }

            // A fresh read confirms the change; if hasBit still reports the bit, the step fails.
            value = this.readRegister(connection, register.registerId);
            if (device.hasBit((byte)value)) {
                AppLog.logInfo("SetRadioCommand", "Radio still not enabled, aborting");
                throw new InstallationException(DeviceCheckError.COULD_NOT_SET_METER_IN_INSTALLATION_MODE_LINKIQ);
            }
        }

        AppLog.logInfo("SetRadioCommand", "SetRadioCommand completed OK");
    }
}
