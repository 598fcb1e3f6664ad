/*
 * Shows the server settings layout after the app's database object has injected this activity; no
 * other behavior is defined here.
 */
package com.selvomex.readyapp.ui;

import android.os.Bundle;

import com.selvomex.readyapp.App;
import com.selvomex.readyapp.R;

public class ServerSettingsActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ((App) getApplicationContext()).getAppDatabase().inject(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_server_settings);
    }
}
