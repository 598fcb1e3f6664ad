/*
 * Assigns MeterExchangeActivity's exchangeManager and meterRepository fields. onCreate reads
 * meterRepository and the exit path uses exchangeManager, so both must be set before those run.
 */
package com.selvomex.readyapp.ui.meterexchange;

import com.selvomex.readyapp.meterexchange.MeterExchangeView;
import com.selvomex.readyapp.cache.MeterRepository;

public final class MeterExchangeInjector {
    public static void setExchangeManager(MeterExchangeActivity injectionTarget, MeterExchangeView exchangeManager) {
        injectionTarget.exchangeManager = exchangeManager;
    }

    public static void setMeterRepository(MeterExchangeActivity injectionTarget, MeterRepository meterRepository) {
        injectionTarget.meterRepository = meterRepository;
    }
}
