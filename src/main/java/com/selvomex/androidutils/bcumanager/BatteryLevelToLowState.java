/*
 * Holds the device after the battery check failed. On entry it raises the upload-needed notice and
 * a device update again. StartFirmwareUpload repeats the battery check, and CancelFirmwareUpload
 * returns the device to the reader without disconnecting it.
 */
package com.selvomex.androidutils.bcumanager;

import telegram.TelegramSnapshot;

public class BatteryLevelToLowState extends AbstractBcuState implements BcuStateMachine {

    public BatteryLevelToLowState(BcuStateHandler stateHandler) {
        this.attach(stateHandler, this);
        this.stateHandler.reader.notifyFirmwareUploadNeeded(this.stateHandler.getDevice());
        this.stateHandler.reader.notifyDeviceUpdate(stateHandler.getDevice());
    }


    @Override
    public BcuState getState() {
        return BcuState.BatteryLevelToLow;
    }

    @Override
    public void postEvent(BcuEvent bcuEvent) {
        switch (bcuEvent) {
            case Disconnected:
                new NotConnectedState(this.stateHandler);
                break;
            case StartFirmwareUpload:
                new BatteryCheckState(this.stateHandler);
                break;
            case CancelFirmwareUpload:
                this.finishState();
                break;
            default:
                this.logNoAction();
        }
    }

    @Override
    public void handleResponse(TelegramSnapshot telegramSnapshot) {
    }
}
