/*
 * Static setters that fill a SetMeterRadioManager's connection and repository fields, which its
 * sends, counter resets and serial lookups all need.
 */
package com.selvomex.readyapp.meter2;

import com.selvomex.readyapp.cache.MeterRepository;
import com.selvomex.readyapp.connection.KmpConnection;

public final class SetMeterRadioInjector {

    public static void injectConnection(SetMeterRadioManager c, KmpConnection meterConnection) {
        c.kmpConnection = meterConnection;
    }

    public static void injectDatabase(SetMeterRadioManager c, MeterRepository meterRepository) {
        c.meterDatabase = meterRepository;
    }
}
