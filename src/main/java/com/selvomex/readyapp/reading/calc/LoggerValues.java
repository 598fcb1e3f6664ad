package com.selvomex.readyapp.reading.calc;

import app.devices.MeterRecord;
import app.meter.identity.ValueFormatter;
import app.telegram.decode.DeviceType;
import meter.base.UnitConverter;
import kmp.message.KmpRegister;

import java.text.SimpleDateFormat;
import java.util.Date;

public class LoggerValues {
    /**
     * Example: counter 1234 in non-delta mode gives 1234 followed by the eight date digits. A long
     * holds counters up to about 9.2e10.
     */
    public static long buildLoggerId(Date time, long counter, boolean isDelta) {
        // yyyyMMdd in the lower eight digits
        long id = Integer.parseInt(new SimpleDateFormat("yyyyMMdd").format(time));
        // counter above the date digits
        if (!isDelta) {
            id += counter * 100000000L;
        }
        return id;
    }

    public static long readCounter(DeviceType provider, KmpRegister register) {
        // longValue drops the fraction, and the division truncates. Example: 12345 litres gives a
        // counter of 123.
        MeterRecord record = ValueFormatter.toRecord(register, provider);
        // convert to liters
        long result = UnitConverter.convertVolume(record.value, record.unit, "l").longValue();
        // truncate to units of 100 litres
        return result / 100L;
    }
}
