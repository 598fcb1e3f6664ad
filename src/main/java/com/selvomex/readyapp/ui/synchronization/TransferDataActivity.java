/*
 * Runs a data transfer in a TransferDataFragment chosen from the launching intent. When no
 * fragment is under the tag "transfer_fragment", onResume calls handleIntent directly if the
 * intent has EXTRA_SYNC_ALL_MEASURE_POINTS. Otherwise it goes through checkWifiAndProceed, whose
 * two callbacks both end in handleIntent. handleIntent either transfers everything unexecuted or
 * unpacks the parcel extras into the groups and orders to send. transferFragment is recovered by
 * tag in onCreate, so back and home can cancel a running sync.
 */
package com.selvomex.readyapp.ui.synchronization;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.selvomex.readyapp.App;
import com.selvomex.readyapp.R;
import com.selvomex.readyapp.orderexecution.OrderExecutionManager;
import com.selvomex.readyapp.server.dto.GroupsData;
import com.selvomex.readyapp.server.dto.OrderListData;
import com.selvomex.readyapp.ui.WifiCheckActivity;

public class TransferDataActivity extends WifiCheckActivity {

    private TransferDataFragment transferFragment;

    OrderExecutionManager orderExecutionManager;

    /**
     * groupsToSync and ordersToExecute may be null; callers pass allUnexecuted true with both of
     * them null.
     */
    private void startTransfer(GroupsData groupsToSync, OrderListData ordersToExecute, boolean allUnexecuted) {
        TransferDataFragment fragment = TransferDataFragment.newInstance(groupsToSync, ordersToExecute, allUnexecuted);
        transferFragment = fragment;
        showFragment(fragment);
    }

    private void showFragment(Fragment fragment) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.slide_in_from_right, R.anim.slide_out_to_left,
                R.anim.pop_slide_in_from_right, R.anim.pop_slide_out_to_left);
        // The tag must match the one that isTransferFragmentLoaded and onCreate look up.
        transaction.replace(R.id.fragment_container, fragment, "transfer_fragment");
        transaction.commit();
    }

    private boolean isTransferFragmentLoaded() {
        // Whether the transfer fragment is already loaded
        Fragment f = getSupportFragmentManager().findFragmentByTag("transfer_fragment");
        return f instanceof TransferDataFragment;
    }

    /**
     * Handle the intent that started this activity, and transfer the
     * requested groups / orders.
     */
    private void handleIntent() {
        // Stops a second transfer from starting when onResume or a WiFi callback runs again.
        if (isTransferFragmentLoaded()) {
            return;
        }

        if (getIntent().hasExtra("requestCode")) {
            int requestCode = getIntent().getIntExtra("requestCode", 1);

            // Only 3 and 4 start a transfer; any other requestCode leaves the activity without a
            // fragment.
            switch (requestCode) {
                case 3:
                case 4:
                    startTransfer(null, null, true);
                    break;
            }
        } else if (getIntent().getBooleanExtra("EXTRA_SYNC_ALL_MEASURE_POINTS", false)) {
            startTransfer(null, null, true);
        } else {
            GroupsParcelable groupsParcelable = getIntent().getParcelableExtra("EXTRA_GROUPS");
            // A missing extra becomes null, not an empty GroupsData.
            GroupsData groups = (groupsParcelable == null) ? null : GroupsParcelable.toGroupsData(groupsParcelable);
            OrdersParcelable ordersParcelable = getIntent().getParcelableExtra("EXTRA_ORDERS");
            OrderListData orders = (ordersParcelable == null) ? null : OrdersParcelable.toOrderListData(ordersParcelable);
            startTransfer(groups, orders, false);
        }
    }

    @Override
    public void onBackPressed() {
        // Null until a transfer starts or a fragment is restored, so an early back press only
        // leaves the activity.
        if (transferFragment != null) {
            transferFragment.cancelSync();
        }

        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedActivityState) {
        ((App) getApplicationContext()).getAppDatabase().inject(this);
        super.onCreate(savedActivityState);
        setContentView(R.layout.activity_transfer_data);
        Fragment restored = getSupportFragmentManager().findFragmentByTag("transfer_fragment");
        if (restored instanceof TransferDataFragment) {
            transferFragment = (TransferDataFragment) restored;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                if (transferFragment != null) {
                    transferFragment.cancelSync();
                }

                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (isTransferFragmentLoaded()) {
            return;
        }

        if (getIntent() != null && getIntent().hasExtra("EXTRA_SYNC_ALL_MEASURE_POINTS")) {
            // skip the WiFi check
            handleIntent();
        } else {
            checkWifiAndProceed();
        }
    }

    @Override
    protected void onWifiAvailable() {
        handleIntent();
    }

    @Override
    protected void onWifiUnavailable() {
        handleIntent();
    }
}
