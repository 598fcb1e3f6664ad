package com.selvomex.readyapp.ui;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.selvomex.readyapp.App;
import com.selvomex.readyapp.R;
import com.selvomex.readyapp.db.PersistenceManager;

/**
 * Launcher. Hosts LoginFragment, which shows the welcome dialog while no access code exists and,
 * after a code, goes on to HomeActivity or StartupWizardActivity. Not a BaseActivity: BaseActivity
 * sends a logged-out user here, so this screen must not require a session itself.
 */
public class StartupActivity extends AppCompatActivity {

    PersistenceManager database;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ((App) getApplicationContext()).getAppDatabase().inject(this);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_with_single_fragment);

        // The fragment manager restores LoginFragment itself after a configuration change.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, new LoginFragment(), "login")
                    .commit();
        }
    }
}
