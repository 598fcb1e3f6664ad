package com.selvomex.readyapp.meter2;

/**
 * Callbacks for one meter session: connect, readings, alarms, disconnect and timeout.
 */
public interface MeterListener {

    void onConnect();

    void onReading(MeterReading reading);

    void onAlarm(MeterAlarm alarm);

    void onDisconnect();

    void onTimeout();
}
