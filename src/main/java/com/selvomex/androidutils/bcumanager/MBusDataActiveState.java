/*
 * Switches the BCU into a listening mode with a SetSnoosMode telegram: MTO mode C or direct
 * broadcast, depending on the broadcast flag. A start event arriving in this state changes the
 * mode without a state change, and StopMBusData moves to MBusDataNotActiveState. The flag decides
 * which telegram is resent after a timeout or an unacknowledged response.
 */
package com.selvomex.androidutils.bcumanager;

import app.util.AppLog;
import app.errors.FrameException;
import reader.protocol.command.AckResponse;
import reader.protocol.command.SetSnoosModeCommand;
import telegram.MbusMode;
import telegram.TelegramSnapshot;

class MBusDataActiveState extends AbstractBcuState implements BcuStateMachine {
    /**
     * The mode currently requested; retries rebuild their telegram from it so that a resend
     * matches the last request.
     */
    private boolean broadcast;

    public MBusDataActiveState(BcuStateHandler stateHandler) {
        this.broadcast = false;
        this.attach(stateHandler, this);
        this.sendCommand(this.buildMtoTelegram(), "StartSnoos");
    }

    public MBusDataActiveState(BcuStateHandler stateHandler, boolean broadcast) {
        this.broadcast = broadcast;
        this.attach(stateHandler, this);
        if (this.broadcast) {
            this.sendCommand(this.buildBroadcastTelegram(), "StartSnoosWithBroadcast");
        } else {
            this.sendCommand(this.buildMtoTelegram(), "StartSnoos");
        }
    }

    @Override
    public BcuState getState() {
        return BcuState.MBusDataActive;
    }

    @Override
    public void postEvent(BcuEvent bcuEvent) {
        switch (bcuEvent) {
            case StartMbusDataWithBroadcast:
                // The flag is updated before sending, so a timeout after this switch resends the
                // broadcast telegram.
                this.broadcast = true;
                this.sendCommand(this.buildBroadcastTelegram(), "StartSnoosWithBroadcast");
                break;
            case StartMbusData:
                this.broadcast = false;
                this.sendCommand(this.buildMtoTelegram(), "StartSnoos");
                break;
            case StopMBusData:
                new MBusDataNotActiveState(this.stateHandler);
                break;
            case Disconnected:
                new NotConnectedState(this.stateHandler);
                break;
            case TimeOut:
                // When the budget runs out here, the device is handed back to the reader but the
                // state stays MBusDataActive.
                this.retry(this.broadcast ? this.buildBroadcastTelegram() : this.buildMtoTelegram());
                break;
            default:
                this.logNoAction();
        }

    }

    private byte[] buildBroadcastTelegram() {
        try {
            SetSnoosModeCommand command = new SetSnoosModeCommand(MbusMode.MBUS_MODE_SNOOS_DIRECT_BROADCAST);
            return command.toFrame().toBytesWithCrc();
        } catch (FrameException exception) {
            return new byte[]{0};
        }
    }

    private byte[] buildMtoTelegram() {
        try {
            SetSnoosModeCommand command = new SetSnoosModeCommand(MbusMode.MBUS_MODE_MTO_MODE_C);
            return command.toFrame().toBytesWithCrc();
        } catch (FrameException exception) {
            return new byte[]{0};
        }
    }

    @Override
    public void handleResponse(TelegramSnapshot telegramSnapshot) {
        if (telegramSnapshot instanceof AckResponse) {
            this.stateHandler.cancelTimeOut();
            // A positive acknowledgement only confirms the mode; the timeout was cancelled above,
            // so nothing is resent.
            if (telegramSnapshot.more) {
                AppLog.logInfo("BcuState", "Ack recieved");
            } else if (!this.retry(this.broadcast ? this.buildBroadcastTelegram() : this.buildMtoTelegram())) {
                new NotConnectedState(this.stateHandler);
            }
        }
    }
}
