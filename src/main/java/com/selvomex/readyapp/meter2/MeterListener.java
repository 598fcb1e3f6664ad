package com.selvomex.readyapp.meter2;

/**
 * Callbacks for one meter session: connect, readings, alarms, disconnect and timeout.
 */
public interface MeterListener {

    void onConnect();

    void onReading(SetMeterRadioError reading);

    void onAlarm(ProgressCounter alarm);

    void onDisconnect();

    void onTimeout();
}
