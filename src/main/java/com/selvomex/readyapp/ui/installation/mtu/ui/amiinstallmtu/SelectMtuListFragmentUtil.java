package com.selvomex.readyapp.ui.installation.mtu.ui.amiinstallmtu;

import com.selvomex.readyapp.cache.MeterRepository;

/**
 * Sets the repository field of a {@link SelectMtuListFragment}.
 */
public final class SelectMtuListFragmentUtil {

    /**
     * Writes the package-private field directly and replaces any value set by injection.
     */
    public static void setMeterRepository(SelectMtuListFragment fragment, MeterRepository meterRepository) {
        fragment.meterRepository = meterRepository;
    }
}
