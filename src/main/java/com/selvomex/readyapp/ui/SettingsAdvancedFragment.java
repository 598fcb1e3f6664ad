/*
 * Loads the advanced preferences from XML and attaches the shared RetryOptionListener to the
 * retry-connecting option, so each change updates AppConfig at once.
 */
package com.selvomex.readyapp.ui;

import android.os.Bundle;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.selvomex.readyapp.R;

import java.util.HashMap;

public final class SettingsAdvancedFragment extends PreferenceFragmentCompat {

    private HashMap cache;

    @Override
    public void onCreatePreferences(Bundle bundle, String rootKey) {
        setPreferencesFromResource(R.xml.preferences_advanced, rootKey);
        // findPreference gives null when the key is not in preferences_advanced, so this key must
        // match the XML.
        Preference preference = findPreference("pref_retry_connecting_to_single_meter");
        preference.setOnPreferenceChangeListener(RetryOptionListener.instance);
    }

    public void clearCache() {
        HashMap cache = this.cache;
        if (cache != null) cache.clear();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        this.clearCache();
    }
}
