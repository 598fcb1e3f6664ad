/*
 * Sends a WhoIs telegram and records the firmware version and unit type from the VersionResponse.
 * It then picks the next state: upload needed, app update needed or ready. The target version
 * comes from a table keyed by unit type, or is 0xff when AppConfig.forceFirmwareUpload is set.
 * Timeouts resend WhoIs within the retry budget; once the budget is spent the device goes back to
 * the reader, but the state stays FirmwareCheck.
 */
package com.selvomex.androidutils.bcumanager;

import common.lib.app.AppConfig;
import app.util.AppLog;
import app.errors.FrameException;
import reader.protocol.command.VersionResponse;
import reader.protocol.command.WhoIsCommand;
import telegram.TelegramSnapshot;

public class FirmwareCheckState extends AbstractBcuState implements BcuStateMachine {

    public FirmwareCheckState(BcuStateHandler stateHandler) {
        this.attach(stateHandler, this);
        this.sendCommand(this.buildWhoIsTelegram(), "WhoIs");
    }

    @Override
    public BcuState getState() {
        return BcuState.FirmwareCheck;
    }

    @Override
    public void postEvent(BcuEvent bcuEvent) {
        switch (bcuEvent) {
            case Disconnected:
                new NotConnectedState(this.stateHandler);
                break;
            case TimeOut:
                this.retry(this.buildWhoIsTelegram());
                break;
            default:
                this.logNoAction();
        }
    }

    private byte[] buildWhoIsTelegram() {
        try {
            WhoIsCommand command = new WhoIsCommand();
            return command.toFrame().toBytesWithCrc();
        } catch (FrameException exception) {
            return new byte[]{0};
        }
    }

    private void handleFirmwareVersion(int firmwareVersion, String type) {
        this.stateHandler.getDevice().bcuFirmwareVersion = firmwareVersion;
        this.stateHandler.getDevice().bcuUnitType = type;
        AppLog.logInfo("BcuState", "Actual BCU firmware version : " + firmwareVersion);
        // Unit types not listed below take the reported version as their target, which always ends
        // in ConnectedAndReadyState.
        int desiredFirmwareVersion = 11; //Default value
        if (AppConfig.forceFirmwareUpload) {
            // With 0xff as the target, the first branch fires for any reported version below 0xff.
            // A device that already reports 0xff falls through to ConnectedAndReadyState.
            desiredFirmwareVersion = 0xff;
        } else {
            switch (type) {
                case "860A": {
                    desiredFirmwareVersion = 2;
                    break;
                }
                case "860B":
                case "860C": {
                    // keeps the default version
                    break;
                }
                case "8605": {
                    desiredFirmwareVersion = 6;
                    break;
                }
                case "8607":
                case "8609":
                case "8608": {
                    desiredFirmwareVersion = 4;
                    break;
                }
                case "8606": {
                    desiredFirmwareVersion = 1;
                    break;
                }
                default: {
                    desiredFirmwareVersion = firmwareVersion;
                }
            }
        }


        // Example: unit type 8605 reporting version 4 has target 6 > 4, so an upload is needed.
        // Reporting 6 gives ready, and reporting 7 gives AppUpdateNeeded. A reported 0xff above
        // the target is sent to upload instead of app update.
        if (desiredFirmwareVersion > firmwareVersion) {
            new FirmwareUploadNeededState(this.stateHandler);
        } else if (desiredFirmwareVersion < firmwareVersion && firmwareVersion == 0xff) {
            new FirmwareUploadNeededState(this.stateHandler);
        } else if (desiredFirmwareVersion < firmwareVersion) {
            new AppUpdateNeededState(this.stateHandler);
        } else {
            new ConnectedAndReadyState(this.stateHandler);
        }
    }

    @Override
    public void handleResponse(TelegramSnapshot telegramSnapshot) {
        if (telegramSnapshot instanceof VersionResponse) {
            VersionResponse response = (VersionResponse) telegramSnapshot;
            this.stateHandler.cancelTimeOut();
            if (telegramSnapshot.more) {
                this.handleFirmwareVersion(response.code, response.text);
            } else if (!this.retry(this.buildWhoIsTelegram())) {
                new NotConnectedState(this.stateHandler);
            }
        }
    }
}
