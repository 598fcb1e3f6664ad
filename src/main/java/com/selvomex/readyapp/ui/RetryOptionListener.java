/*
 * A single shared listener that copies the retry preference's new value into the static
 * AppConfig.isFirstRun flag and always accepts the change.
 */
package com.selvomex.readyapp.ui;

import androidx.preference.Preference;

import com.selvomex.readyapp.AppConfig;

final class RetryOptionListener implements Preference.OnPreferenceChangeListener {
    public static final RetryOptionListener instance = new RetryOptionListener();

    @Override
    public final boolean onPreferenceChange(Preference preference, Object newValue) {
        // Only the exact text "true" sets the flag; "false", "TRUE" or any other text clears it.
        AppConfig.isFirstRun = "true".equals(newValue.toString());
        return true;
    }
}
