/*
 * Shared base for the BCU connection states. Each concrete state calls attach from its
 * constructor, which makes it the handler's current state, stops any pending timeout and refills
 * the retry budget. Commands go out through the handler's reader with a 2500 ms timeout armed. On
 * a timeout or a negative response, a state can call retry, which resends the same bytes until the
 * budget is spent and then hands the device back to the reader with addDevice.
 */
package com.selvomex.androidutils.bcumanager;

import common.lib.app.AppConfig;
import app.util.AppLog;
import meter.base.ByteStringDecoder;

public abstract class AbstractBcuState {

    BcuStateHandler stateHandler;
    long retriesLeft;

    void attach(BcuStateHandler stateHandler, BcuStateMachine newState) {
        this.stateHandler = stateHandler;
        this.stateHandler.setState(newState);
        this.stateHandler.cancelTimeOut();
        retriesLeft = AppConfig.maxRetries;
    }

    abstract BcuStateMachine.BcuState getState();

    void cancel() {
        this.stateHandler.reader.disconnectDevice(this.stateHandler.getDevice());
    }

    void logNoAction() {
        AppLog.logInfo("BcuState", "No Action. Active state is " + getState().toString());
    }

    void sendCommand(byte[] command, String text) {
        sendCommand(command, true, text);
    }

    void sendCommand(byte[] command, boolean resetRetries, String text) {
        if (resetRetries) {
            retriesLeft = AppConfig.maxRetries;
        }

        this.stateHandler.startTimeOut(2500L);
        this.stateHandler.reader.writeBytes(stateHandler.getDevice(), command, text);
        AppLog.logInfo("BcuState", "SendCommand : " + ByteStringDecoder.format(command));
    }

    void finishState() {
        stateHandler.reader.addDevice(stateHandler.getDevice());
    }

    /**
     * Returns true if a resend happened. With a budget of 3, a command is sent once and then
     * retried three times; the fourth failure returns false.
     */
    boolean retry(byte[] command) {
        if (retriesLeft > 0) {
            AppLog.logInfo("BcuState", "Retry, Retries left : " + retriesLeft);
            this.sendCommand(command, false, "Retry");
            --retriesLeft;
            return true;
        } else {
           AppLog.logInfo("BcuState","No more retries");
            stateHandler.reader.addDevice(stateHandler.getDevice());
            return false;
        }
    }
}
