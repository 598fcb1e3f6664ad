/*
 * Owns one device's current BCU state and routes work to it. Events pass through handleEvent to
 * postEvent, and telegram responses through handleResponse. Each new state installs itself with
 * setState from its own constructor. A single Runnable on an Android Handler acts as the shared
 * timeout, so starting one cancels the previous one. When it fires, it posts TimeOut to whichever
 * state is current at that moment. Construction begins in NotConnectedState.
 */
package com.selvomex.androidutils.bcumanager;

import android.os.Handler;

import com.selvomex.androidutils.reader.ReaderDevice;
import com.selvomex.androidutils.reader.ReaderManager;
import app.util.AppLog;
import telegram.TelegramSnapshot;

public class BcuStateHandler {
    private ReaderDevice device;
    public final ReaderManager reader;
    BcuStateMachine state;
    private final Handler handler;

    public BcuStateHandler(ReaderManager reader, ReaderDevice device) {
        // new Handler() binds to the calling thread's Looper, so this object must be built on a
        // thread that has one, and timeouts run on that thread.
        this.handler = new Handler();
        this.reader = reader;
        this.device = device;
        this.state = new NotConnectedState(this);
    }

    public void setState(BcuStateMachine newState) {
        AppLog.logInfo("BcuStateHandler", "SetNewState : " + newState.getState().toString());
        this.state = newState;
    }

    public ReaderDevice getDevice() {
        return this.device;
    }

    Runnable timeOutTask = new Runnable() {
        @Override
        public void run() {
            AppLog.logInfo("BcuStateHandler", "TimeOut");
            handleEvent(BcuStateMachine.BcuEvent.TimeOut);
        }
    };

    public BcuStateMachine.BcuState getCurrentState() {
        return this.state.getState();
    }

    public void startTimeOut(long milliseconds) {
        this.handler.removeCallbacks(timeOutTask);
        this.handler.postDelayed(timeOutTask, milliseconds);
    }

    public void cancelTimeOut() {
        this.handler.removeCallbacks(timeOutTask);
    }

    public void handleEvent(BcuStateMachine.BcuEvent bcuEvent) {
        // Logs which app class requested stopping the M-Bus data
        try {
        if (bcuEvent.equals(BcuStateMachine.BcuEvent.StopMBusData)) {
            final Exception e = new Exception("StopMBusData");
            e.fillInStackTrace();
            String appInfo = "";
            // Stack frames run from innermost to outermost, so the last match kept is the
            // outermost caller in the com.selvomex.readyapp package. If none matches, appInfo
            // stays empty.
            for (StackTraceElement element: e.getStackTrace()) {
                if (element.getClassName().startsWith("com.selvomex.readyapp")){
                    appInfo = element.toString();
                }
            }
            AppLog.logWarn("BcuStateHandler", "StopMBusData stopped by: "+ appInfo);
        }} catch (Exception ex) {

        }

        AppLog.logInfo("BcuStateHandler", "HandleEvent : " + bcuEvent.toString());
        this.state.postEvent(bcuEvent);
    }

    public void handleResponse(TelegramSnapshot telegramSnapshot) {
        this.state.handleResponse(telegramSnapshot);
    }
}
