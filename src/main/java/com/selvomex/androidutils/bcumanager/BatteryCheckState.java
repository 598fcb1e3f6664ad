/*
 * Sends a GetStatus telegram and uses the ConfigResponse to decide whether a firmware upload may
 * start. External power, or a battery level at or above AppConfig.minBatteryLevel, leads to
 * FirmwareUploadState; anything else leads to BatteryLevelToLowState. Timeouts resend the request
 * until the retry budget is spent, then move to FirmwareUploadErrorState. A response whose more
 * flag is false is also retried, and ends in NotConnectedState when the budget runs out.
 */
package com.selvomex.androidutils.bcumanager;

import common.lib.app.AppConfig;
import app.errors.FrameException;
import reader.protocol.command.ConfigResponse;
import reader.protocol.command.GetStatusCommand;
import telegram.TelegramSnapshot;

public class BatteryCheckState extends AbstractBcuState implements BcuStateMachine {

    public BatteryCheckState(BcuStateHandler stateHandler) {
        this.attach(stateHandler, this);
        // This 1000 ms timeout is replaced straight away by the 2500 ms one that sendCommand arms,
        // because startTimeOut removes the pending callback first.
        this.stateHandler.startTimeOut(1000L);
        this.sendCommand(this.buildGetStatusTelegram(), "GetStatus");
    }

    @Override
    public BcuState getState() {
        return BcuState.BatteryCheck;
    }

    @Override
    public void postEvent(BcuEvent bcuEvent) {
        switch (bcuEvent) {
            case Disconnected:
                new NotConnectedState(this.stateHandler);
                break;
            case TimeOut:
                if (!this.retry(this.buildGetStatusTelegram())) {
                    new FirmwareUploadErrorState(this.stateHandler);

                }
                break;
            default:
                this.logNoAction();
        }
    }

    private byte[] buildGetStatusTelegram() {
        try {
            GetStatusCommand command = new GetStatusCommand();
            return command.toFrame().toBytesWithCrc();
        } catch (FrameException exception) {
            return new byte[]{0};
        }
    }

    private boolean checkBatteryLevel(int batteryLevel) {
        // The level is stored on the device before the comparison, so it is kept even when the
        // check fails.
        this.stateHandler.getDevice().bcuBatteryLevel = batteryLevel;
        return AppConfig.minBatteryLevel <= batteryLevel ? true : false;
    }

    @Override
    public void handleResponse(TelegramSnapshot telegramSnapshot) {
        if (telegramSnapshot instanceof ConfigResponse) {
            ConfigResponse response = (ConfigResponse) telegramSnapshot;
            this.stateHandler.cancelTimeOut();
            if (telegramSnapshot.more) {
                // The response's revision field is what is passed as the battery level. Because of
                // the short-circuit, the level is neither checked nor stored when power is
                // enabled.
                if (response.powerEnabled || this.checkBatteryLevel(response.revision)) {
                    new FirmwareUploadState(this.stateHandler);
                } else {
                    new BatteryLevelToLowState(this.stateHandler);
                }
            } else if (!this.retry(this.buildGetStatusTelegram())) {
                new NotConnectedState(this.stateHandler);
            }
        }

    }
}
