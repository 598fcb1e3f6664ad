/*
 * Idle state for a connected device whose firmware is acceptable, and the direct entry for BTO
 * devices. It announces readiness, then moves to MBusDataActiveState (with or without broadcast)
 * or to MBusDataNotActiveState on the matching event. No timeout runs while it is active.
 */
package com.selvomex.androidutils.bcumanager;

import telegram.TelegramSnapshot;

class ConnectedAndReadyState extends AbstractBcuState implements BcuStateMachine {
    public ConnectedAndReadyState(BcuStateHandler stateHandler) {
        this.attach(stateHandler, this);
        this.stateHandler.cancelTimeOut();
        this.stateHandler.reader.notifyDeviceReady(this.stateHandler.getDevice());
    }

    @Override
    public BcuStateMachine.BcuState getState() {
        return BcuState.ConnectedAndReady;
    }

    @Override
    public void postEvent(BcuStateMachine.BcuEvent bcuEvent) {
        switch(bcuEvent) {
            case StartMbusDataWithBroadcast:
                new MBusDataActiveState(this.stateHandler, true);
                break;
            case StartMbusData:
                new MBusDataActiveState(this.stateHandler);
                break;
            case StopMBusData:
                new MBusDataNotActiveState(this.stateHandler);
                break;
            case Disconnected:
                new NotConnectedState(this.stateHandler);
                break;
            default:
                this.logNoAction();
        }

    }

    /**
     * Responses arriving here are dropped.
     */
    @Override
    public void handleResponse(TelegramSnapshot telegramSnapshot) {
    }
}
