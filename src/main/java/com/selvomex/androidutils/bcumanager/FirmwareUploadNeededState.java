/*
 * Entered when the version check finds the firmware too old. It notifies the reader and repeats
 * that notice every second on timeout. It waits for StartFirmwareUpload, which goes through
 * BatteryCheckState first, or for a cancel, which disconnects the device. With
 * AppConfig.autoStartFirmwareUpload set, the reader is asked to start the upload from the
 * constructor.
 */
package com.selvomex.androidutils.bcumanager;

import common.lib.app.AppConfig;
import telegram.TelegramSnapshot;

public class FirmwareUploadNeededState extends AbstractBcuState implements BcuStateMachine {

    public FirmwareUploadNeededState(BcuStateHandler stateHandler) {
        this.attach(stateHandler, this);
        this.stateHandler.reader.notifyFirmwareUploadNeeded(this.stateHandler.getDevice());
        this.stateHandler.startTimeOut(1000L);
        if (AppConfig.autoStartFirmwareUpload){
            // This runs while the constructor is still executing, after attach has already made
            // this object the current state.
            this.stateHandler.reader.startFirmwareUpload(stateHandler.getDevice());
        }
    }

    @Override
    public BcuState getState() {
        return BcuState.FirmwareUploadNeeded;
    }

    @Override
    public void postEvent(BcuEvent bcuEvent) {
        switch (bcuEvent) {
            case Disconnected:
                new NotConnectedState(this.stateHandler);
                break;
            case TimeOut:
                this.stateHandler.reader.notifyFirmwareUploadNeeded(this.stateHandler.getDevice());
                this.stateHandler.startTimeOut(1000L);
                break;
            case StartFirmwareUpload:
                new BatteryCheckState(this.stateHandler);
                break;
            case CancelFirmwareUpload:
                this.cancel();
                break;
            default:
                this.logNoAction();
        }
    }

    @Override
    public void handleResponse(TelegramSnapshot telegramSnapshot) {

    }
}
