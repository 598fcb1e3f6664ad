/*
 * Lets the user pick groups, and also orders when LoginManager allows any reading, for
 * synchronization, then starts TransferDataActivity with those picks. The groups and orders
 * fragments report through the listener callbacks. Each callback recomputes the total from both
 * fragments, refreshes the counter and OK button, and warns when AppConfig.maxMeasurePointCount is
 * exceeded. A selection timeout counts from timeoutStartMillis, which survives recreation through
 * saved state. The timer is cancelled in onPause and restarted with the remaining time in
 * onPostResume.
 */
package com.selvomex.readyapp.ui.synchronization;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.snackbar.Snackbar;
import com.selvomex.readyapp.App;
import com.selvomex.readyapp.AppConfig;
import com.selvomex.readyapp.R;
import com.selvomex.readyapp.orderexecution.OrderExecutionManager;
import com.selvomex.readyapp.security.LoginManager;
import com.selvomex.readyapp.server.dto.OrderListData;
import com.selvomex.readyapp.ui.BaseActivity;
import com.selvomex.readyapp.util.AndroidUtils;
import com.selvomex.readyapp.util.ErrorMessages;
import com.selvomex.readyapp.util.UiUtils;

import javax.inject.Inject;

/**
 * This is the whole groups and orders selection screen. It has references to an orders and groups fragment
 * as tabs.
 */
public class SyncSelectGroupsOrdersActivity extends BaseActivity implements
        SyncSelectGroupsFragment.SyncSelectGroupsListener,
        SyncSelectOrdersFragment.SyncSelectOrdersListener {

    /**
     * isAnyReadingEnabled decides whether the orders fragment, the tab buttons and the
     * EXTRA_ORDERS extra exist at all.
     */
    @Inject
    LoginManager permissions;

    @Inject
    OrderExecutionManager orderExecutionManager;

    private LinearLayout rootView;
    private Button groupsButton;
    private Button ordersButton;
    private FrameLayout groupsContainer;
    private FrameLayout ordersContainer;

    private SyncSelectGroupsFragment groupsFragment;
    private SyncSelectOrdersFragment ordersFragment;

    private TextView measurePointCountView;
    private Button okButton;
    /**
     * True shows the groups container and false shows the orders container. It is saved and
     * restored across recreation.
     */
    private boolean groupsListShowing = true;

    /**
     * Wall-clock start of the selection window, restored from saved state so a rotation does not
     * restart the timeout.
     */
    private long timeoutStartMillis;
    /**
     * Null whenever no countdown is running, because cancelTimeout clears it.
     */
    private CountDownTimer timeoutTimer;
    /**
     * Kept so each new toast cancels the previous one instead of queueing behind it.
     */
    private Toast toast;
    /**
     * Kept so only one too-many snackbar is visible and it can be dismissed later.
     */
    private Snackbar snackbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ((App) getApplicationContext()).getAppDatabase().inject(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_groups_orders);

        // restore saved state to retain user context
        if (savedInstanceState != null) {
            groupsListShowing = savedInstanceState.getBoolean("GROUPS_LIST_SHOWING");
            timeoutStartMillis = savedInstanceState.getLong("TIMEOUT_START_TIME_MILLIS");
        } else {
            // A fresh start time only on first creation. Recreation keeps the stored one.
            timeoutStartMillis = getCurrentTimeMillis();
        }

        rootView = (LinearLayout) findViewById(R.id.root_view);
        groupsContainer = (FrameLayout) findViewById(R.id.group_fragment_container);
        ordersContainer = (FrameLayout) findViewById(R.id.orders_fragment_container);

        // initialise the group and orders fragments
        setupFragments();

        // observe button click to continue with the selections
        okButton = (Button) findViewById(R.id.ok_button);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // read selected groups from model on group fragment
                GroupsParcelable groups = GroupsParcelable.fromGroupsData(groupsFragment.getSelectedItems());
                Intent i = new Intent(getApplicationContext(), TransferDataActivity.class);
                i.putExtra("EXTRA_GROUPS", groups);

                // Without reading permission ordersFragment is null, so only groups are sent and
                // EXTRA_ORDERS is left off the intent.
                if(permissions.isAnyReadingEnabled()) {
                    // add orders from the orders fragments
                    OrderListData ordersData = new OrderListData();
                    ordersData.orders = ordersFragment.getSelectedItems();
                    OrdersParcelable orders = OrdersParcelable.fromOrderListData(ordersData);

                    // put orders on intent along with groups
                    i.putExtra("EXTRA_ORDERS", orders);
                }

                // only the selected groups and orders are synchronised, not all measure points
                i.putExtra("EXTRA_SYNC_ALL_MEASURE_POINTS", false);
                // finally start data transfer
                startActivity(i);
                // Finishing after the start keeps this screen out of the back stack.
                finish();
            }
        });

        // groups/orders selection controls
        groupsButton = (Button) findViewById(R.id.groups_btn);
        ordersButton = (Button) findViewById(R.id.orders_btn);

        // Without reading permission there is nothing to switch to, so both tab buttons are
        // hidden.
        if(permissions.isAnyReadingEnabled()) {
            groupsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    groupsListShowing = true;
                    showGroupsFragment();
                    updateTabs();
                }
            });

            ordersButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    groupsListShowing = false;
                    showOrdersFragment();
                    updateTabs();
                }
            });
        } else {
            groupsButton.setVisibility(View.GONE);
            ordersButton.setVisibility(View.GONE);
        }


        measurePointCountView = (TextView) findViewById(R.id.measure_point_count);

        // Only the groups fragment is attached here, and the orders fragment follows in
        // onGroupsConfirmed. updateTabs then applies the possibly restored groupsListShowing to
        // both containers.
        showGroupsFragment();
        updateTabs();

        // At this point the count is usually 0, which leaves OK disabled until something is
        // selected.
        int size = getSelectedSize();
        updateOkButton(size);
    }

    private void setupFragments() {
        // After recreation the fragment manager may still hold the earlier fragment, so it is
        // reused. A new instance is created only when none is found.
        groupsFragment = (SyncSelectGroupsFragment) getSupportFragmentManager().findFragmentById(R.id.group_fragment_container);
        if (groupsFragment == null) {
            groupsFragment = SyncSelectGroupsFragment.newInstance();
        }

        // ordersFragment stays null without permission, which is why every use of it is
        // null-checked.
        if(permissions.isAnyReadingEnabled()) {
            ordersFragment = (SyncSelectOrdersFragment) getSupportFragmentManager().findFragmentById(R.id.orders_fragment_container);
            if (ordersFragment == null) {
                ordersFragment = SyncSelectOrdersFragment.newInstance();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only the timer stops here. onPostResume measures time from the stored start, so time
        // spent paused still counts toward the timeout.
        cancelTimeout();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();

        // time out the selection if the allowed time has already passed, otherwise wait for the rest
        long elapsedTimeMs = getCurrentTimeMillis() - timeoutStartMillis;

        if (elapsedTimeMs > AppConfig.groupSelectionTimeoutMs) {
            // The timeout dialog is skipped if a StatusMessageFragment is already shown, so
            // resuming does not stack a second dialog.
            if (getSupportFragmentManager().findFragmentByTag("StatusMessageFragment") == null) {
                onSelectionTimedOut();
            }
        } else {
            // Example: with a 60000 ms limit and 45000 ms already elapsed, the timer runs for the
            // remaining 15000 ms.
            long remainingTimeMs = AppConfig.groupSelectionTimeoutMs - elapsedTimeMs;
            startTimeout(remainingTimeMs);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("GROUPS_LIST_SHOWING", groupsListShowing);
        outState.putLong("TIMEOUT_START_TIME_MILLIS", timeoutStartMillis);
    }

    private long getCurrentTimeMillis() {
        return System.currentTimeMillis();
    }

    /**
     * \brief Updates the appearance of the groups/orders tabs based on the current selection.
     */
    public void updateTabs() {
        // Exactly one container is visible at a time, and the selected button drawable follows the
        // same flag.
        groupsContainer.setVisibility(groupsListShowing ? View.VISIBLE : View.GONE);
        ordersContainer.setVisibility(groupsListShowing ? View.GONE : View.VISIBLE);
        groupsButton.setBackgroundResource(groupsListShowing ? R.drawable.selvomex_button_selected : R.drawable.selvomex_button_deselected);
        ordersButton.setBackgroundResource(groupsListShowing ? R.drawable.selvomex_button_deselected : R.drawable.selvomex_button_selected);
    }

    private void showGroupsFragment() {
        if (groupsFragment != null) {
            UiUtils.replaceFragment(getSupportFragmentManager(), R.id.group_fragment_container, groupsFragment);
        }
    }

    private void showOrdersFragment() {
        if (ordersFragment != null) {
            UiUtils.replaceFragment(getSupportFragmentManager(), R.id.orders_fragment_container, ordersFragment);
        }
    }

    private void updateCounterText(int size) {
        // Fills the string with the current count and the limit, for example "12" and "500".
        String text = String.format(getString(R.string.selected_meters_counter), String.valueOf(size), String.valueOf(AppConfig.maxMeasurePointCount));
        measurePointCountView.setText(text);
    }

    private void updateOkButton(int size) {
        // Enabled only for 1 up to the limit. With a limit of 500, counts of 0 and 501 disable the
        // button and 500 enables it.
        okButton.setEnabled(size > 0 && size <= AppConfig.maxMeasurePointCount);
    }

    private void hideSnackbar(boolean condition) {
        // The snackbar is dismissed only when the caller's condition holds and one is actually
        // showing.
        if (condition && snackbar != null && snackbar.isShown()) {
            snackbar.dismiss();
        }
    }

    private void showTooManySnackbar() {
        // No new snackbar is made while one is on screen, so repeated callbacks do not stack
        // warnings.
        if (snackbar == null || !snackbar.isShown()) {
            // Shown until dismissed
            snackbar = Snackbar.make(rootView, getString(R.string.number_of_selected_meters_exceeded_allowed_amount),
                    Snackbar.LENGTH_INDEFINITE);

            View snackbarView = snackbar.getView();
            // snackbar_text is the text view id inside the Material snackbar layout. Its colour
            // and line count are changed so the longer error text fits.
            TextView snackbarText = (TextView) snackbarView.findViewById(R.id.snackbar_text);
            snackbarText.setTextColor(AndroidUtils.getColor2(this, R.color.error));
            snackbarText.setMaxLines(3);

            snackbar.show();
        }
    }

    private void showTooManyToast() {
        // Cancelling first means rapid limit hits replace the toast rather than queue several.
        if (toast != null) {
            toast.cancel();
        }

        toast = Toast.makeText(this, getString(R.string.too_many_meters_in_selected), Toast.LENGTH_SHORT);

        toast.show();
    }

    private void startTimeout(long timeoutLength) {
        // The one-second tick interval has no effect because onTick is empty. Only onFinish
        // matters.
        timeoutTimer = new CountDownTimer(timeoutLength, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                // Clears the timer field before the dialog opens, so the field never points at a
                // finished timer.
                cancelTimeout();
                onSelectionTimedOut();
            }
        }.start();
    }

    private void cancelTimeout() {
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
        }
        timeoutTimer = null;
    }

    private void onSelectionTimedOut() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        StatusMessageFragment dialog = StatusMessageFragment.newInstance();
        dialog.setTitle(getString(R.string.sync_failed));
        dialog.setMessage(getString(R.string.selection_of_groups_timed_out));
        dialog.addButton(getString(R.string.try_again), R.drawable.ic_btn_update_shadow, new StatusMessageFragment.ButtonListener() {
            @Override
            public void run() {
                // Starts a new instance with no saved state, which gives it a fresh
                // timeoutStartMillis.
                dialog.requireActivity().finish();
                dialog.requireActivity().startActivity(new Intent(getApplicationContext(), SyncSelectGroupsOrdersActivity.class));
            }
        });
        dialog.addButton(getString(R.string.cancel), R.drawable.ic_btn_cancel, new StatusMessageFragment.ButtonListener() {
            @Override
            public void run() {
                dialog.requireActivity().finish();
            }
        });
        dialog.show(transaction, "StatusMessageFragment");
    }


    /* Fragment callbacks */

    @Override
    public void onGroupsConfirmed() {
        int size = getSelectedSize();

        updateCounterText(size);
        updateOkButton(size);

        // The snackbar is shown only from here and from onOrdersLoaded. onSelectionChanged can
        // only hide it.
        if (size > AppConfig.maxMeasurePointCount) {
            showTooManySnackbar();
        }

        if (groupsFragment != null) {
            groupsFragment.updateSelectedCount(size);
        }

        // attach the orders fragment once the groups are confirmed
        if (this.permissions.isAnyReadingEnabled()) {
            // Posting delays the orders fragment transaction until the current fragment callback
            // has returned.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    showOrdersFragment();
                }
            });
        }
    }

    @Override
    public void onGroupsError(Exception error) {
        // The message is built right away from the exception, and only the dialog itself is posted
        // to the main thread.
        final String message = ErrorMessages.fromException(error, this).message;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                showStatusDialog(getString(R.string.sending_receiving_data_failed), message, getString(R.string.ok), R.drawable.ic_btn_cancel);
            }
        });
    }

    private void showStatusDialog(String title, String message, String buttonText, int buttonIcon) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        StatusMessageFragment dialog = StatusMessageFragment.newInstance();
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.addButton(buttonText, buttonIcon, new StatusMessageFragment.ButtonListener() {
            @Override
            public void run() {
                dialog.requireActivity().finish();
            }
        });
        dialog.show(transaction, "StatusMessageFragment");
    }

    @Override
    public int getSelectedSize() {
        int size = 0;
        // Each fragment counts only once it is ready: groups after selection and orders after
        // loading. For example, 120 meters from groups and 30 from orders gives 150.
        if (groupsFragment != null && groupsFragment.isGroupsSelected()) {
            size += groupsFragment.getSelectedCount();
        }
        if (ordersFragment != null && ordersFragment.isLoaded()) {
            size += ordersFragment.getSelectedCount();
        }
        return size;
    }

    @Override
    public void onSelectionChanged() {
        int size = getSelectedSize();
        updateCounterText(size);
        updateOkButton(size);
        // The snackbar disappears once the total is back within the limit, for example after
        // dropping from 510 to 500 with a limit of 500.
        hideSnackbar(size <= AppConfig.maxMeasurePointCount);

        if (ordersFragment != null) {
            // The orders fragment gets the new total so it can recalculate which orders may still
            // be selected.
            ordersFragment.recalculateSelectable(size);
        }
    }

    @Override
    public void onSelectionUpdated() {
        // Unlike onSelectionChanged, this path leaves the snackbar alone and passes the total to
        // the groups fragment instead.
        int size = getSelectedSize();
        updateCounterText(size);
        updateOkButton(size);

        if (groupsFragment != null) {
            groupsFragment.updateSelectedCount(size);
        }
    }


    @Override
    public void onLimitExceeded() {
        // Shows a short toast each time the limit is hit.
        showTooManyToast();
    }

    @Override
    public void onOrdersLoaded() {
        int size = getSelectedSize();
        updateCounterText(size);
        updateOkButton(size);
        // Loaded orders can push the total over the limit without any user action, so the warning
        // is checked here too.
        if (size > AppConfig.maxMeasurePointCount) {
            showTooManySnackbar();
        }

        if (ordersFragment != null) {
            ordersFragment.recalculateSelectable(size);
        }
    }
}
