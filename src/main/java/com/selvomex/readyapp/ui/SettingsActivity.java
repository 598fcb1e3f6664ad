/*
 * Hosts every settings screen in one container: SettingsHomeFragment at the root, and each
 * fragment named by a tapped preference added on top through the back stack. The title shows the
 * top back stack entry's bread crumb title, or the activity's own title when the stack is empty.
 * The current title is saved and restored across recreation.
 */
package com.selvomex.readyapp.ui;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.selvomex.readyapp.App;
import com.selvomex.readyapp.R;

public class SettingsActivity extends BaseActivity implements PreferenceFragmentCompat.OnPreferenceStartFragmentCallback {

    private CharSequence homeTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Read before the activity changes the title, so it holds the activity's own label; the
        // back stack listener sets it again when the stack empties.
        homeTitle = getTitle();
        App app = (App) getApplicationContext();
        app.getAppDatabase().inject(this);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        if (savedInstanceState == null) {
            androidx.fragment.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.fragment_container, new SettingsHomeFragment());
            transaction.commit();
        } else {
            // On recreation the fragment manager restores the fragments and back stack itself, so
            // only the title needs to be set here.
            setTitle(savedInstanceState.getCharSequence("title"));
        }
        getSupportFragmentManager().addOnBackStackChangedListener(() -> {
            int count = getSupportFragmentManager().getBackStackEntryCount();
            // For example, with two screens pushed, the count is 2 and entry 1's bread crumb title
            // is shown; popping both brings back homeTitle.
            setTitle(count > 0
                ? getSupportFragmentManager().getBackStackEntryAt(count - 1).getBreadCrumbTitle()
                : homeTitle);
        });

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onPreferenceStartFragment(PreferenceFragmentCompat caller, Preference pref) {
        // Instantiate the new Fragment
        Bundle args = pref.getExtras();
        // Creates the fragment class that the preference names, then passes the preference's
        // extras as arguments and the calling fragment as target.
        Fragment fragment = getSupportFragmentManager().getFragmentFactory().instantiate(getClassLoader(),
            pref.getFragment());
        fragment.setArguments(args);
        fragment.setTargetFragment(caller, 0);
        // Put the new Fragment into the container and add it to the back stack
        androidx.fragment.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_container, fragment);
        // This bread crumb title is what the back stack listener shows again when a deeper screen
        // is later popped back to this one.
        transaction.setBreadCrumbTitle(pref.getTitle());
        transaction.addToBackStack((String) null);
        transaction.commit();
        setTitle(pref.getTitle());
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Let the fragment manager handle the home button first
        if (item.getItemId() == android.R.id.home) {
            // Up pops one nested screen; on the root screen there is nothing to pop, so the
            // default handling runs.
            if (getSupportFragmentManager().popBackStackImmediate()) {
                return true;
            } else {
                return super.onOptionsItemSelected(item);
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putCharSequence("title", getTitle());
    }
}
