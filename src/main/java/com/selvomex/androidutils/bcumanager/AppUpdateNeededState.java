/*
 * Waiting state entered when the BCU reports newer firmware than this app expects. It notifies the
 * reader at once and repeats that notice every second through the handler's timeout. It stays
 * until the device disconnects or the upload is cancelled, which disconnects it.
 */
package com.selvomex.androidutils.bcumanager;

import telegram.TelegramSnapshot;

public class AppUpdateNeededState extends AbstractBcuState implements BcuStateMachine {

    public AppUpdateNeededState(BcuStateHandler stateHandler) {
        this.attach(stateHandler, this);
        stateHandler.reader.notifyAppUpdateNeeded(stateHandler.getDevice());
        stateHandler.startTimeOut(1000L);
    }

    @Override
    public BcuState getState() {
        return BcuState.AppUpdateNeeded;
    }

    @Override
    public void postEvent(BcuEvent bcuEvent) {
        switch (bcuEvent) {

            case TimeOut:
                stateHandler.reader.notifyAppUpdateNeeded(stateHandler.getDevice());
                stateHandler.startTimeOut(1000L);
                break;
            case CancelFirmwareUpload:
                this.cancel();
                break;
            case Disconnected:
                new NotConnectedState(stateHandler);
                break;
            default:
                logNoAction();
        }
    }

    /**
     * Responses are ignored in this state.
     */
    @Override
    public void handleResponse(TelegramSnapshot telegramSnapshot) {

    }
}
