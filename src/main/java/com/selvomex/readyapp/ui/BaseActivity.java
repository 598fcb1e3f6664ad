/*
 * Base screen that keeps the user signed in. Each new or resumed activity asks LoginManager to
 * refresh authentication, and on failure it opens StartupActivity and logs out. Pausing disables
 * the shared EnabledState and reports the pause to LoginManager. Resuming re-enables it and
 * registers the current class with ReaderManager. The lifecycle callbacks dereference
 * securityManager and readerManager, so both must be set, as BaseActivityFieldInjector does,
 * before those callbacks run.
 */
package com.selvomex.readyapp.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.selvomex.androidutils.reader.ReaderManager;
import com.selvomex.readyapp.security.LoginManager;
import com.selvomex.readyapp.util.EnabledState;

import app.util.AppLog;

public abstract class BaseActivity extends AppCompatActivity {

    protected LoginManager securityManager;
    protected ReaderManager readerManager;

    /**
     * Set in onCreate so the onResume that directly follows skips a second login check, since
     * onCreate has just done one.
     */
    private boolean skipNextResumeCheck = false;

    public void ensureLoggedIn(Activity activity) {
        if (!securityManager.refreshAuthentication(activity.getApplicationContext())) {
            //User needs to login
            Intent intent = new Intent(activity, StartupActivity.class);
            intent.putExtra("go_to_home_screen", false);
            activity.startActivity(intent);
            securityManager.logOut();
        }
    }

    public void setActionBarTitle(final String title) {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(title);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        enableHomeAsUp(getSupportActionBar());
        skipNextResumeCheck = true; //We will check before realizing resume
        ensureLoggedIn(this);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            // The action-bar home button closes this activity instead of navigating to a declared
            // parent.
            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        AppLog.logInfo("BaseActivity", "Activity paused");
        EnabledState.setEnabled(false);
        securityManager.onAppPaused(getApplicationContext());
        super.onPause();
    }

    @Override
    protected void onResume() {
        AppLog.logInfo("BaseActivity", "Activity resumed");
        if (!skipNextResumeCheck) {
            skipNextResumeCheck = false;
            ensureLoggedIn(this);
        } else {
            skipNextResumeCheck = false;
        }
        EnabledState.setEnabled(true);
        // getClass() gives the runtime subclass, so each concrete screen registers itself rather
        // than BaseActivity.
        readerManager.setNotificationActivity(getClass());
        super.onResume();
    }

    public static void enableHomeAsUp(ActionBar actionBar) {
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }
    }

}
