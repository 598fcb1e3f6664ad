/*
 * Sets the package-private settings field of a MeterUpdateDisclaimerDialogFragment directly, which
 * works only because both classes share a package.
 */
package com.selvomex.readyapp.ui.dialog;

import com.selvomex.readyapp.db.PersistenceManager;

public final class MeterUpdateDisclaimerDialogFragmentInjector {

    public static void injectSettings(MeterUpdateDisclaimerDialogFragment instance,
                                      PersistenceManager settings) {
        instance.settings = settings;
    }
}
