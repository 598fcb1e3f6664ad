/*
 * Builds SettingsActivity, WebviewActivity and AboutActivity under Robolectric after logging in
 * with the same code before each test. The preference tests look up the page in
 * R.id.fragment_container, which is replaced when the advanced page opens, and check values in the
 * default SharedPreferences. The web view tests read the URL that Robolectric's WebView shadow
 * records as last loaded. One test shows the licence page's load is posted to the main looper
 * after a timer, so it appears only once that looper is idled.
 */
package com.selvomex.readyapp.ui;

import android.content.Intent;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.preference.CheckBoxPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.selvomex.readyapp.R;
import com.selvomex.readyapp.TestSession;
import com.selvomex.readyapp.ui.dialog.NumberPickerPreference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings pages store a changed preference; About shows the version and opens the licences. */
@RunWith(RobolectricTestRunner.class)
public class SettingsAboutTest {

    @Before
    public void logIn() throws Exception {
        TestSession.logIn("1357");
    }

    @Test
    public void advancedPreferenceIsStored() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        PreferenceFragmentCompat home = (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // The click swaps the fragment in the container. Idling the main looper lets that
        // transaction run, so the second lookup returns the new page.
        home.findPreference("pref_advanced").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        PreferenceFragmentCompat advanced = (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertTrue(advanced instanceof SettingsAdvancedFragment);

        CheckBoxPreference retry = advanced.findPreference("pref_retry_connecting_to_single_meter");
        // The value is read back with a default of false, so true can only come from the click
        // having written the preference.
        retry.performClick();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(settings).getBoolean("pref_retry_connecting_to_single_meter", false));
    }

    @Test
    public void numberPickerKeepsTheStoredNumber() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        PreferenceFragmentCompat home = (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // commit() writes before the preference exists, so the preference finds 90 already stored
        // when it is attached.
        PreferenceManager.getDefaultSharedPreferences(settings).edit().putInt("pref_number", 90).commit();
        NumberPickerPreference number = new NumberPickerPreference(home.getPreferenceManager().getContext());
        number.setKey("pref_number");
        // Adding the preference to the screen attaches it. Both asserts then show it read the
        // stored 90 and did not overwrite it.
        home.getPreferenceScreen().addPreference(number);
        assertEquals(90, number.getNumber());
        assertEquals(90, PreferenceManager.getDefaultSharedPreferences(settings).getInt("pref_number", 0));
    }

    @Test
    public void sectionIsLoadedOnTheMainThread() throws Exception {
        Intent web = new Intent(RuntimeEnvironment.getApplication(), WebviewActivity.class)
                .putExtra("asset_name", "thirdpartylicenses.html").putExtra("section", "top");
        WebviewActivity page = Robolectric.buildActivity(WebviewActivity.class, web).setup().get();
        android.webkit.WebView view = page.findViewById(R.id.webview);
        Thread.sleep(1000); // the 400 ms timer has run; the load waits for the main looper
        // After a real sleep past the timer, no URL has loaded yet. This shows the load is queued
        // on the main looper, not run on the timer's thread.
        assertNull(shadowOf(view).getLastLoadedUrl());
        shadowOf(Looper.getMainLooper()).idle();
        // The section extra becomes the URL fragment, so "top" turns into "#top" after the asset
        // URL.
        assertEquals("file:///android_asset/thirdpartylicenses.html#top", shadowOf(view).getLastLoadedUrl());
    }

    @Test
    public void aboutShowsVersionAndOpensLicences() throws Exception {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        String version = about.getPackageManager().getPackageInfo(about.getPackageName(), 0).versionName;
        // versionName here is "0.1", and the About table must show it in one of its TextViews.
        assertEquals("0.1", version);
        LinearLayout table = about.findViewById(R.id.tableDataAbout);
        assertTrue("version row", table.getChildCount() >= 1);
        assertTrue(texts(table).contains(version));

        about.findViewById(R.id.text_open_source_licenses).performClick();
        Intent web = shadowOf(about).getNextStartedActivity();
        assertEquals(WebviewActivity.class.getName(), web.getComponent().getClassName());
        WebviewActivity page = Robolectric.buildActivity(WebviewActivity.class, web).setup().get();
        String url = shadowOf((android.webkit.WebView) page.findViewById(R.id.webview)).getLastLoadedUrl();
        // With no section extra, the asset URL carries no "#" fragment, unlike the previous test.
        assertEquals("file:///android_asset/thirdpartylicenses.html", url);
        try (InputStream in = page.getAssets().open("thirdpartylicenses.html")) {
            // read() returns -1 on an empty stream, so a value above 0 shows the asset exists and
            // has a non-zero first byte.
            assertTrue(in.read() > 0);
        }
    }

    private static String texts(android.view.View v) {
        // Each TextView adds its text plus "\n", found depth-first, so contains() matches text
        // inside any row of the table.
        if (v instanceof TextView) return ((TextView) v).getText() + "\n";
        StringBuilder sb = new StringBuilder();
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) sb.append(texts(g.getChildAt(i)));
        }
        return sb.toString();
    }
}
