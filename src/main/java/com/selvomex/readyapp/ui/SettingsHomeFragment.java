package com.selvomex.readyapp.ui;

import android.os.Bundle;

import androidx.preference.PreferenceFragmentCompat;

import com.selvomex.readyapp.R;

/**
 * The first settings page; its "advanced" entry opens SettingsAdvancedFragment through
 * SettingsActivity.onPreferenceStartFragment.
 */
public class SettingsHomeFragment extends PreferenceFragmentCompat {

    @Override
    public void onCreatePreferences(Bundle bundle, String rootKey) {
        setPreferencesFromResource(R.xml.preferences_home, rootKey);
    }
}
