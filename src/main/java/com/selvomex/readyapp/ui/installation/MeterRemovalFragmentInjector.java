/*
 * Writes the two injected fields of a MeterRemovalFinishedFragment directly, one static method per
 * field. These are the same fields that onCreate fills through the App injector.
 */
package com.selvomex.readyapp.ui.installation;

import com.selvomex.readyapp.security.LoginManager;
import com.selvomex.readyapp.cache.MeterRepository;

public final class MeterRemovalFragmentInjector {

    public static void injectSecurityProvider(MeterRemovalFinishedFragment target, LoginManager securityProvider) {
        target.securityProvider = securityProvider;
    }

    public static void injectMeterRepository(MeterRemovalFinishedFragment target, MeterRepository meterRepository) {
        target.meterRepository = meterRepository;
    }
}
