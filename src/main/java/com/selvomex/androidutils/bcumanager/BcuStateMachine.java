/*
 * Contract for a state machine driven by two inputs: BcuEvent values that callers post through
 * postEvent and received TelegramSnapshot frames passed to handleResponse. getState reads the
 * BcuState that results from them.
 */
package com.selvomex.androidutils.bcumanager;

import telegram.TelegramSnapshot;

public interface BcuStateMachine {
    enum BcuState {
        MBusDataActive,
        ConnectedAndReady,
        FirmwareCheck,
        FirmwareUpload,
        FirmWareUploadError,
        FirmwareUploadNeeded,
        AppUpdateNeeded,
        MBusDataNotActive,
        NotConnected,
        BatteryCheck,
        BatteryLevelToLow
    }

    enum BcuEvent {
        Connect,
        Disconnected,
        StartFirmwareUpload,
        CancelFirmwareUpload,
        StartMbusData,
        StartMbusDataWithBroadcast,
        StopMBusData,
        TimeOut,
        FirmwareLoadedFromFile,
        FirmwareNotFound
    }

    void postEvent(BcuEvent event);
    void handleResponse(TelegramSnapshot frame);
    BcuState getState();

}
