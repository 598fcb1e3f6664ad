/*
 * Base activity that gates an action on Wi-Fi: checkWifiAndProceed calls onWifiAvailable directly,
 * or shows an OK/Cancel dialog. OK opens the Wi-Fi settings, Cancel calls onWifiUnavailable, and
 * subclasses supply both callbacks.
 */
package com.selvomex.readyapp.ui;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.selvomex.readyapp.R;
import com.selvomex.readyapp.ui.dialog.OkCancelDialogFragment;
import com.selvomex.readyapp.util.NetworkUtils;

public abstract class WifiCheckActivity  extends BaseActivity  implements OkCancelDialogFragment.OkCancelListener{

    private void showWifiWarning() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        Fragment existingFragment = fragmentManager.findFragmentByTag("wifi_sync_warning");
        // A dialog already shown under this tag, for instance after the activity is recreated, is
        // only reattached to this activity, so a second copy is not shown.
        if (existingFragment instanceof OkCancelDialogFragment) {
            ((OkCancelDialogFragment)existingFragment).configure((OkCancelDialogFragment.OkCancelListener) this);
        } else {
            OkCancelDialogFragment fragment = new OkCancelDialogFragment();
            fragment.configure((OkCancelDialogFragment.OkCancelListener) this, "" + getString(R.string.wifi_is_turned_off), getString(R.string.open_settings_turn_on_wifi));
            fragment.show(transaction, "wifi_sync_warning");
        }
    }


    @Override
    public void onCancelClicked() {
        onWifiUnavailable();
    }

    @Override
    public void onOkClicked() {
        // Neither callback runs here; continuing after the settings screen depends on
        // checkWifiAndProceed being called again.
        NetworkUtils.openWifiSettings(this);
    }

    protected abstract void onWifiAvailable();

    protected abstract void onWifiUnavailable();

    protected void checkWifiAndProceed() {
        if (NetworkUtils.needsWifiEnableWarning(this)) {
            showWifiWarning();
        } else {
            onWifiAvailable();
        }

    }
}
