/*
 * Shows the info-code screen with an up arrow in the action bar, after injecting its dependencies.
 */
package com.selvomex.readyapp.ui;

import android.os.Bundle;
import android.view.Window;

import androidx.appcompat.app.ActionBar;

import com.selvomex.readyapp.App;
import com.selvomex.readyapp.R;

public class InfocodeActivity extends BaseActivity {
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        App application = (App)getApplicationContext();
        application.getAppDatabase().inject(this);
		// Window features must be requested before the content view is set, so this call comes
		// before setContentView.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_infocode);
		
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
	}
}
