/*
 * Starting and fallback state, which only registers itself on entry. It reacts only to Connect:
 * BCU devices go through the firmware version check, and BTO devices are treated as ready at once.
 * Every other event, and any other device type, is only logged.
 */
package com.selvomex.androidutils.bcumanager;

import telegram.TelegramSnapshot;

public class NotConnectedState extends AbstractBcuState implements BcuStateMachine {

    public NotConnectedState(BcuStateHandler stateHandler) {
        this.attach(stateHandler, this);
    }

    @Override
    public BcuState getState() {
        return BcuState.NotConnected;
    }

    @Override
    public void postEvent(BcuEvent bcuEvent) {
        switch (bcuEvent) {
            case Connect:
                switch (this.stateHandler.getDevice().getDeviceType()) {
                    case BCU:
                        new FirmwareCheckState(this.stateHandler);
                        break;
                    case BTO:
                        new ConnectedAndReadyState(this.stateHandler);
                        break;
                    default:
                        this.logNoAction();
                }
                break;
            default:
                this.logNoAction();
        }
    }

    @Override
    public void handleResponse(TelegramSnapshot telegramSnapshot) {

    }
}
