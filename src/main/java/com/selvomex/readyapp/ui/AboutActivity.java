/*
 * Screen that injects its dependencies from the app component and then shows the about layout.
 */
package com.selvomex.readyapp.ui;

import android.os.Bundle;

import com.selvomex.readyapp.App;
import com.selvomex.readyapp.R;

public class AboutActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ((App) this.getApplicationContext()).getAppDatabase().inject(this);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
    }
}
