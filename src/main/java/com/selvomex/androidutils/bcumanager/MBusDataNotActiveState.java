/*
 * Turns listening off with a SetSnoosMode telegram in dont-listen mode and waits for its
 * AckResponse. A negative acknowledgement is resent until the budget is spent, then the state
 * drops to NotConnectedState. Start events move to MBusDataActiveState in the requested mode, and
 * Disconnected resets to NotConnectedState.
 */
package com.selvomex.androidutils.bcumanager;

import app.util.AppLog;
import app.errors.FrameException;
import reader.protocol.command.AckResponse;
import reader.protocol.command.SetSnoosModeCommand;
import telegram.MbusMode;
import telegram.TelegramSnapshot;

public class MBusDataNotActiveState extends AbstractBcuState implements BcuStateMachine {

    public MBusDataNotActiveState(BcuStateHandler stateHandler) {
        this.attach(stateHandler, this);
        this.sendCommand(this.buildDontListenTelegram(), "StopSnoos");
    }

    @Override
    public BcuState getState() {
        return BcuState.MBusDataNotActive;
    }

    @Override
    public void postEvent(BcuEvent bcuEvent) {
        switch (bcuEvent) {
            case StartMbusDataWithBroadcast:
                new MBusDataActiveState(this.stateHandler, true);
                break;
            case StartMbusData:
                new MBusDataActiveState(this.stateHandler);
                break;
            case Disconnected:
                new NotConnectedState(this.stateHandler);
                break;
            case TimeOut:
                // On timeout the same telegram is resent. When the budget runs out, the device is
                // returned to the reader while this state stays active.
                this.retry(this.buildDontListenTelegram());
                break;
            default:
                this.logNoAction();
        }
    }

    private byte[] buildDontListenTelegram() {
        try {
            SetSnoosModeCommand command = new SetSnoosModeCommand(MbusMode.MBUS_MODE_DONT_LISTEN);
            return command.toFrame().toBytesWithCrc();
        } catch (FrameException exception) {
            return new byte[]{0};
        }
    }

    @Override
    public void handleResponse(TelegramSnapshot telegramSnapshot) {
        if (telegramSnapshot instanceof AckResponse) {
            this.stateHandler.cancelTimeOut();
            // A positive acknowledgement ends the exchange; the timeout was already cancelled
            // above, so nothing is resent.
            if (telegramSnapshot.more) {
                AppLog.logInfo("BcuState", "Ack recieved");
            } else if (!this.retry(this.buildDontListenTelegram())) {
                new NotConnectedState(this.stateHandler);
            }
        }
    }
}
