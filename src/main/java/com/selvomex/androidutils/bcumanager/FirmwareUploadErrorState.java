/*
 * Failure state after a battery check or upload gives up. It tells the reader the device state
 * changed and waits. StartFirmwareUpload restarts from the WhoIs version check,
 * CancelFirmwareUpload disconnects the device, and Disconnected resets to NotConnectedState.
 */
package com.selvomex.androidutils.bcumanager;

import telegram.TelegramSnapshot;

public class FirmwareUploadErrorState extends AbstractBcuState implements BcuStateMachine {

    public FirmwareUploadErrorState(BcuStateHandler stateHandler) {
        this.attach(stateHandler, this);
        this.stateHandler.reader.notifyDeviceStateChanged(this.stateHandler.getDevice());
    }

    @Override
    public BcuState getState() {
        return BcuState.FirmWareUploadError;
    }

    @Override
    public void postEvent(BcuEvent bcuEvent) {
        switch (bcuEvent) {
            case Disconnected:
                new NotConnectedState(this.stateHandler);
                break;
            case StartFirmwareUpload:
                new FirmwareCheckState(this.stateHandler);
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
