/*
 * Hosts one meter exchange screen in a single-fragment container and picks an edit or view
 * fragment from the Intent extras written by the static factory methods. exchangeManager and
 * meterRepository are assigned through MeterExchangeInjector; they must be set before onCreate
 * reads the repository and before back navigation uses exchangeManager. When a save completes,
 * onMeterExchangeSaved replaces this activity with a receipt one. Back presses and the toolbar
 * home button both go through confirmDiscardAndExit, which asks before dropping unsaved changes
 * and then pops a fragment or finishes.
 */
package com.selvomex.readyapp.ui.meterexchange;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.Window;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.selvomex.readyapp.App;
import com.selvomex.readyapp.R;
import com.selvomex.readyapp.orderexecution.OrderExecutionUtil;
import com.selvomex.readyapp.meterexchange.MeterExchangeView;
import com.selvomex.readyapp.ui.BaseActivity;
import com.selvomex.readyapp.ui.dialog.DialogManager;
import com.selvomex.readyapp.ui.dialog.OkCancelDialogFragment;
import com.selvomex.readyapp.ui.dialog.OkDialogFragment;
import com.selvomex.readyapp.cache.CachedMeter;
import com.selvomex.readyapp.cache.MeterRepository;

import app.util.AppLog;

public class MeterExchangeActivity extends BaseActivity implements MeterExchangeViewFragment.OnViewFragmentListener {

    MeterExchangeView exchangeManager;
    MeterRepository meterRepository;

    /**
     * Selects which fragment onCreate builds. It travels in the Intent as a Serializable extra
     * under view_state.
     */
    public enum ViewState {
        EDIT, APPROVE, RECEIPT;
    }

    public static Intent createEditIntentForSerial(Context context, String serialNumber) {
        return createEditIntentForSerialWithReading(context, serialNumber, false);
    }

    /**
     * CLEAR_TOP removes any activities above an existing instance of this activity in the task
     * instead of stacking on top of them.
     */
    public static Intent createEditIntentForSerialWithReading(Context context, String serialNumber, boolean includesReading) {
        Intent intent = new Intent(context, MeterExchangeActivity.class);
        intent.putExtra("extra_serial_number", serialNumber);
        intent.putExtra("view_state", ViewState.EDIT);
        intent.putExtra("includes_reading", includesReading);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    /**
     * Sets only the exchange id. Any id of 0 or more is enough for onCreate's EDIT branch to open
     * the stored exchange.
     */
    public static Intent createEditIntentForId(Context context, int meterExchangeId) {
        Intent intent = new Intent(context, MeterExchangeActivity.class);
        intent.putExtra("extra_meter_exchange_id", meterExchangeId);
        intent.putExtra("view_state", ViewState.EDIT);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    public static Intent createApproveIntent(Context context, int meterExchangeId) {
        Intent intent = new Intent(context, MeterExchangeActivity.class);
        intent.putExtra("extra_meter_exchange_id", meterExchangeId);
        intent.putExtra("view_state", ViewState.APPROVE);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    public static Intent createReceiptIntent(Context context, int meterExchangeId) {
        Intent intent = new Intent(context, MeterExchangeActivity.class);
        intent.putExtra("extra_meter_exchange_id", meterExchangeId);
        intent.putExtra("view_state", ViewState.RECEIPT);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    /**
     * Finishing after starting the receipt screen keeps the edit screen out of the back stack, so
     * pressing back on the receipt does not return to it.
     */
    @Override
    public void onMeterExchangeSaved(int meterExchangeId) {
        Intent i = createReceiptIntent(getApplicationContext(), meterExchangeId);
        startActivity(i);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards every activity result to each non-null fragment the manager holds, so each
        // fragment receives every result whatever its request code.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment != null) {
                fragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    private void popBackStackOrFinish() {
        FragmentManager fm = getSupportFragmentManager();
        AppLog.logInfo("MeterExchangeActivity", "getBackStackEntryCount: " + fm.getBackStackEntryCount());
        // Pops only when more than one entry exists. With one entry or none, for example just the
        // first fragment committed in onCreate without addToBackStack, the activity finishes.
        if (fm.getBackStackEntryCount() > 1) {
            fm.popBackStack();
        }
        else {
            finish();
        }
    }

    private void confirmDiscardAndExit() {
        // cancel runs before the change check on every exit attempt, whether or not the user then
        // confirms.
        exchangeManager.cancel();

        if (exchangeManager.hasChanges()) {
            // With changes present, leaving waits on the dialog: OK discards the exchange and then
            // leaves, while cancel keeps the user on the screen and does nothing else.
            DialogManager.showOkCancelDialog(getSupportFragmentManager(), getString(R.string.cancel), getString(R.string.drop_meter_exchange_changes_question), new OkCancelDialogFragment.OkCancelListener() {
                @Override
                public void onOkClicked() {
                    exchangeManager.discardExchange();
                    popBackStackOrFinish();
                }

                @Override
                public void onCancelClicked() {
                }
            });
        } else {
            popBackStackOrFinish();
        }
    }

    @Override
    public void onBackPressed() {
        confirmDiscardAndExit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                confirmDiscardAndExit();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ((App) getApplicationContext()).getAppDatabase().inject(this);

        // Dependencies are injected before super.onCreate so the fields exist early, and the
        // window feature must be requested before setContentView adds content.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_with_single_fragment);

        // Builds a fragment only on first creation. After recreation the FragmentManager restores
        // the fragment already committed, so adding one again would duplicate it.
        if (savedInstanceState == null) {

            Fragment newFragment = null;
            Intent intent = getIntent();
            ViewState state = (ViewState) intent.getSerializableExtra("view_state");

            // A missing view_state leaves newFragment null and the container empty.
            if (state != null) {
                // -1 marks that no exchange id was given, which the EDIT branch tests with id >
                // -1.
                int id = intent.getIntExtra("extra_meter_exchange_id", -1);

                String serialNumber = intent.getStringExtra("extra_serial_number");
                CachedMeter meter = meterRepository.getMeterBySerialNumber(serialNumber);
                boolean includesReading = intent.getBooleanExtra("includes_reading", false);

                switch (state) {
                    case EDIT:
                        // EDIT takes a stored exchange id first, then a cached meter found by
                        // serial, and otherwise a blank new exchange. A cached meter that
                        // OrderExecutionUtil rejects gets an error dialog whose OK finishes the
                        // activity, and no fragment is added.
                        if (id > -1) {
                            newFragment = MeterExchangeEditFragment.newInstanceForExchange(id);
                        } else if (meter != null) {
                            if (OrderExecutionUtil.isReadableMeter(meter)) {
                                newFragment = MeterExchangeEditFragment.newInstanceFromCache(meter, includesReading);
                            } else {
                                DialogManager.showOkDialog(getSupportFragmentManager(), getString(R.string.unsupported_meter_type), getString(R.string.error_meter_exchange_unsupported_meter), new OkDialogFragment.OkListener() {
                                    @Override
                                    public void onOkClicked() {
                                        MeterExchangeActivity.this.finish();
                                    }
                                });
                            }
                        } else {
                            newFragment = MeterExchangeEditFragment.newInstance();
                        }
                        break;
                    // APPROVE and RECEIPT both open MeterExchangeViewFragment for the id with the
                    // same false flag, so the state alone does not change the fragment built.
                    case APPROVE:
                        newFragment = MeterExchangeViewFragment.newInstance(id, false);
                        break;
                    case RECEIPT:
                        newFragment = MeterExchangeViewFragment.newInstance(id, false);
                        break;
                }
            }

            if (newFragment != null) {
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.container, newFragment);
                transaction.commit();
            }
        }
    }
}
