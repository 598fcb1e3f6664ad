/*
 * Hosts the `StartupWizardFragment` and decides what the back button does at each setup stage.
 * With no server host set, back logs out and returns to `StartupActivity`. With a host but no
 * meter readings license, it resets the QR code preferences, reloads the license flags and redraws
 * the wizard. With both in place, it opens `HomeActivity`. Each resume re-checks authentication
 * and logs out to `StartupActivity` when the check fails.
 */
package com.selvomex.readyapp.ui;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.selvomex.readyapp.App;
import com.selvomex.readyapp.R;
import com.selvomex.readyapp.db.PersistenceManager;
import com.selvomex.readyapp.security.LoginManager;

public class StartupWizardActivity extends FragmentActivity
{
	// Dependencies
	PersistenceManager database;
	LoginManager securityManager;

	StartupWizardFragment wizardFragment;

	@Override
	public void onBackPressed()
	{
		if(!securityManager.isServerHostSet())
		{
			// Exit
			securityManager.logOut();

			finish();
			// Passing 0 and 0 turns off the transition animation for this exit.
			overridePendingTransition(0, 0);
			Intent intent = new Intent(this, StartupActivity.class);
			// `CLEAR_TOP` removes any activities above an existing `StartupActivity` in the task.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
		else if(!securityManager.isMeterReadingsLicensed())
		{
			database.resetQrCodePreferences();
			securityManager.loadLicenseFlags();
			// `findFragmentById` may have returned null, so the redraw is skipped in that case.
			if (wizardFragment != null)
				wizardFragment.updateWizardState();
		}
		else
		{
			finish();
			Intent intent = new Intent(this, HomeActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		((App)getApplicationContext()).getAppDatabase().inject(this);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_startup_wizard);

		// Get reference to fragment
		wizardFragment = (StartupWizardFragment) getSupportFragmentManager().findFragmentById(R.id.wizard_fragment);
	}

	@Override
	protected void onPause()
	{
		// The login manager is told about the pause before the superclass handles it.
		securityManager.onAppPaused(getApplicationContext());
		super.onPause();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// When `refreshAuthentication` returns false, the user is logged out and sent back to
		// `StartupActivity` with the same flags as the back button uses.
		if (!securityManager.refreshAuthentication(getApplicationContext()))
		{
			securityManager.logOut();

			finish();
			overridePendingTransition(0, 0);
			Intent intent = new Intent(this, StartupActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
	}
}
