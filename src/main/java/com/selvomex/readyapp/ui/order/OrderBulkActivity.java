/*
 * Runs one bulk reading order on screen: onPostResume loads the order from the intent's
 * "EXTRA_ORDER_ID" when the order manager has not started, and otherwise shows the paused or
 * finished status dialog or redraws the running order. Order callbacks (uiCallback) and reader
 * callbacks (readerListener) are attached on resume and detached on pause, and each meter event
 * redraws the list or map, the panel for the meter in focus, the handled counts and the
 * failed-meter badge. The choice between list and map is kept in preferences as the last
 * presentation. A reader check runs before showing work and, when it fails, pauses the order
 * behind a connection problem dialog. Finishing, retrying all meters and retrying one meter run in
 * AsyncTasks that return to the order view afterwards.
 */
package com.selvomex.readyapp.ui.order;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import javax.inject.Inject;

import app.util.AppLog;
import telegram.TelegramSnapshot;
import com.selvomex.androidutils.reader.ReaderDevice;
import com.selvomex.androidutils.reader.ReaderDeviceCallback;
import com.selvomex.androidutils.reader.ReaderDeviceCallbackAdapter;
import com.selvomex.androidutils.reader.ReaderManager;
import com.selvomex.readyapp.App;
import com.selvomex.readyapp.R;
import com.selvomex.readyapp.cache.CachedMeter;
import com.selvomex.readyapp.cache.MeterRepository;
import com.selvomex.readyapp.callbacks.UiCallback;
import com.selvomex.readyapp.db.PersistenceManager;
import com.selvomex.readyapp.order.OrderManager;
import com.selvomex.readyapp.order.status.OrderMeter;
import com.selvomex.readyapp.ui.BaseActivity;
import com.selvomex.readyapp.ui.MeterInteractionFragment;
import com.selvomex.readyapp.ui.MeterListFragment;
import com.selvomex.readyapp.ui.MeterViewActivity;
import com.selvomex.readyapp.ui.NoticeFragment;
import com.selvomex.readyapp.ui.ReadingStatusFragment;
import com.selvomex.readyapp.ui.dialog.DialogManager;
import com.selvomex.readyapp.ui.map.PlayServicesChecker;
import com.selvomex.readyapp.util.AndroidUtils;

public class OrderBulkActivity extends BaseActivity implements OrderBulkStatusDialogFragment.OrderBulkStatusListener,
        OrderBulkMapFragment.OrderBulkMapListener,
        OrderBulkListFragment.OrderBulkListListener,
        OrderConfirmationDialogFragment.OrderConfirmationListener,
        OrderFailedMetersDialogFragment.FailedMetersListener,
        MeterListFragment.MeterListListener {

    private static final String TAG = "OrderBulkActivity";

    /**
     * Looked up by serial number in showMeter to build the panel for the meter in focus.
     */
    @Inject
    MeterRepository meterCache;

    @Inject
    ReaderManager readerManager;

    /**
     * Single source of order state (not started, running, paused, finished) and of the pending,
     * active, finished, total and failed counts that every screen decision here reads.
     */
    @Inject
    OrderManager orderManager;

    /**
     * Holds the last used presentation as a string under "last_used_order_presentation"; see
     * isLastPresentation.
     */
    @Inject
    PersistenceManager preferences;

    /**
     * Tags let the fragment manager find an existing fragment, so the add and show helpers can
     * skip duplicates and the remove and dismiss helpers can find their target.
     */
    private String listFragmentTag = "UPDATE_LIST_FRAGMENT_TAG";
    private String mapFragmentTag = "UPDATE_MAP_FRAGMENT_TAG";
    private String orderProgressFragmentTag = "ORDER_PROGRESS_FRAGMENT_TAG";
    private String noticeFragmentTag = "NOTICE_FRAGMENT_TAG";
    private String meterProgressFragmentTag = "METER_PROGRESS_FRAGMENT_TAG";
    private String failedMetersDialogFragmentTag = "FAILED_METERS_DIALOG_FRAGMENT_TAG";
    private String statusDialogFragmentTag = "STATUS_DIALOG_FRAGMENT_TAG";
    private String confirmationDialogFragmentTag = "CONFIRMATION_DIALOG_FRAGMENT_TAG";

    /**
     * Null until onCreateOptionsMenu has run, which is why updateBadgeCount and showOrderView
     * check it first.
     */
    private TextView badgeCount;

    /**
     * Set by onFinishRequested and carried across recreation under "mIsFinishing"; when the order
     * is already finished on resume it selects the finishing progress instead of the status
     * dialog.
     */
    private boolean finishRequested = false;

    /**
     * Each showProgressDialog call overwrites this reference, so hideProgressDialog dismisses only
     * the most recently created dialog.
     */
    private ProgressDialog progressDialog;

    private ReadingStatusFragment meterStatusFragment;

    /**
     * Set by showMeter; onProgress forwards reading progress to it only while it is non-null.
     */
    private MeterInteractionFragment meterInteractionFragment;

    /**
     * Every meter callback ignores its serial number and only redraws the order view.
     */
    UiCallback uiCallback = new UiCallback() {

        @Override
        public void onMeterDone(String serialNumber) {
            showOrderView();
        }

        @Override
        public void onMeterFailed(String serialNumber) {
            showOrderView();
        }

        @Override
        public void onMeterRetryable(String serialNumber) {
            showOrderView();
        }

        @Override
        public void onMeterStarted(String serialNumber) {
            showOrderView();
        }

        @Override
        public void onOrderFinished() {
            // Passing true makes the status dialog non-cancelable.
            showStatusDialog(true);

        }

        @Override
        public void onOrderLoaded(boolean success) {
            // The loading dialog from loadOrder is closed first, whatever the outcome.
            hideProgressDialog();
            // With nothing pending the order is finished at once: a load that yields zero pending
            // meters goes straight to the finished status dialog, and the success branch below
            // still redraws the view behind it.
            if (orderManager.getPendingCount() <= 0) {
                orderManager.finish();
                showStatusDialog(true);
            }

            // A missing reader ends handling here, leaving the connection problem dialog from
            // ensureConnected in place of the order view.
            if (ensureConnected()) return;

            if (success) {
                showOrderView();
            } else {
                // Load failed and still connected: the screen closes.
                finish();
            }
        }

        @Override
        public void onProgress(boolean indeterminate, int progress, int total) {
            if (meterInteractionFragment != null) {
                meterInteractionFragment.setProgress(indeterminate, progress, total);
            }
        }
    };

    /**
     * Only device failures are acted on; sent frames are ignored.
     */
    ReaderDeviceCallback readerListener = new ReaderDeviceCallbackAdapter() {
        @Override
        public void onFrameSent(ReaderDevice device, byte[] bytes, TelegramSnapshot snapshot) {
        }

        @Override
        public void onDeviceFailed(ReaderDevice device) {
            // A failure counts as a lost connection only while the order is running and
            // hasSingleSupportedBcu() no longer holds.
            if ( !readerManager.hasSingleSupportedBcu() && orderManager.isRunning()) {
                onConnectionLost();
            }
        }
    };

    /**
     * Closes the connection problem dialog and the progress dialog; called on pause and after
     * every status dialog.
     */
    private void showConnectionProblem() {
        DialogManager.dismiss(DialogManager.DialogType.BCU_C2_CONNECTION_PROBLEM);
        hideProgressDialog();
    }

    private void hideProgressDialog() {
        AndroidUtils.dismissDialog(progressDialog);
    }

    /**
     * Applies resetContainerLayout 500 ms later on the main thread instead of immediately.
     */
    private void scheduleContainerReset() {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                resetContainerLayout();
            }
        }, 500);
    }

    /**
     * A rule anchor of 0 removes that rule in RelativeLayout, so this drops ABOVE and aligns the
     * container's top with root_view, letting it extend over the progress area.
     */
    private void resetContainerLayout() {
        FrameLayout container = findViewById(R.id.fragment_container);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)container.getLayoutParams();
        layoutParams.addRule(RelativeLayout.ABOVE, 0);
        layoutParams.addRule(RelativeLayout.ALIGN_TOP, R.id.root_view);
        container.setLayoutParams(layoutParams);
    }

    /**
     * Shared by the back key and the home button: a running order is paused, a paused order is
     * resumed, and in any other state nothing happens, so the activity is not closed by back.
     */
    private void handleBackNavigation() {
        if (orderManager.isRunning()) {
            pauseOrder(false);
        } else if (orderManager.isPaused()) {
            resumeOrder();
        }
    }

    /**
     * An existing list is refreshed in place; an existing map is replaced with a new map instance,
     * because addFragmentWithAnimation replaces without checking the tag.
     */
    private void restoreFragments() {
        if (hasFragment(listFragmentTag)) {
            ((OrderBulkListFragment)getSupportFragmentManager().findFragmentByTag(listFragmentTag)).refresh();
        } else if (hasFragment(mapFragmentTag)) {
            addFragmentWithAnimation(R.id.fragment_container, new OrderBulkMapFragmentFactory().createFragment(), 0, 0, mapFragmentTag);
        }
    }

    /**
     * Paired with unregisterListeners; both managers are attached together so order and reader
     * events start and stop at the same time.
     */
    private void registerListeners() {
        orderManager.addListener(uiCallback);
        readerManager.addConnectionListener(readerListener);
    }

    private void hideAllOverlays() {
        hideNotice();
        hideMeterInteraction();
    }

    /**
     * Besides removing the fragment, the container is set to GONE so its space is freed; showMeter
     * makes it visible again.
     */
    private void hideMeterInteraction() {
        removeFragment(meterProgressFragmentTag);
        findViewById(R.id.meter_interaction_container).setVisibility(View.GONE);
    }

    private void hideNotice() {
        removeFragment(noticeFragmentTag);
    }

    /**
     * The status dialog is dismissed before the reader check, so a missing reader replaces it with
     * the connection problem dialog, and listeners are not registered and the order is not
     * resumed.
     */
    private void resumeOrder() {
        AppLog.logInfo(TAG, "resumeOrder");
        dismissDialog(statusDialogFragmentTag);

        if (ensureConnected()) {
            return;
        }

        showOrderView();
        registerListeners();
        orderManager.resume();
    }

    /**
     * In list mode the container is placed above the progress wrapper at once; in map mode, or
     * when nothing is stored, it is reset to full height after the delay.
     */
    private void updateContainerLayout() {
        if ( isLastPresentation(PersistenceManager.ResultType.LIST)) {
            setContainerBelowProgress();
        } else {
            scheduleContainerReset();
        }

    }

    /**
     * Pausing first stops further meter work; the isShowing check keeps a second failure from
     * stacking another dialog, and the extra asks the dialog to close this activity.
     */
    private void onConnectionLost() {
        if (orderManager.isRunning()) {
            orderManager.pause();
        }

        if ( !DialogManager.isShowing(DialogManager.DialogType.BCU_C2_CONNECTION_PROBLEM)) {
            Bundle extras = new Bundle();
            extras.putBoolean("close_calling_activity", true);
            DialogManager.show(this, DialogManager.DialogType.BCU_C2_CONNECTION_PROBLEM, extras);
        }
    }

    private void showFinishingProgress() {
        showProgressDialog(R.string.please_wait, R.string.finishing);
    }

    private void showLoadingProgress() {
        showProgressDialog(R.string.please_wait, R.string.loading_order);
    }

    private void unregisterListeners() {
        orderManager.removeListener(uiCallback);
        readerManager.removeConnectionListener(readerListener);
    }

    /**
     * With no meter in focus the meter panel and notice are removed; otherwise showMeter keeps or
     * replaces the panel for that serial number.
     */
    private void refreshCurrentMeter() {
        OrderMeter deviceInFocus = orderManager.getDeviceInFocus();
        if (deviceInFocus != null) {
            showMeter(deviceInFocus.serialNumber);
        } else {
            hideAllOverlays();
        }
    }

    /**
     * The status fragment is created once under its tag; later calls only update the finished and
     * total counts.
     */
    private void updateStatusFragment() {
        meterStatusFragment = (ReadingStatusFragment)getSupportFragmentManager().findFragmentByTag(orderProgressFragmentTag);
        if (meterStatusFragment == null) {
            meterStatusFragment = ReadingStatusFragment.newInstance(getString(R.string.bulk_order_meters_handled),
                    orderManager.getFinishedCount(),
                    orderManager.getTotalCount());
            addFragment(R.id.meter_status_fragment_container, meterStatusFragment, orderProgressFragmentTag);
        } else {
            meterStatusFragment.setProgress(orderManager.getFinishedCount(), orderManager.getTotalCount());
        }
    }

    /**
     * Layout runs before the meter panel so the container has its rules before overlays are added,
     * then the counts and the badge are brought up to date.
     */
    private void refreshUi() {
        updateContainerLayout();
        refreshCurrentMeter();
        updateStatusFragment();
        updateBadgeCount();
    }

    /**
     * The map is shown only when it was the last presentation and getActiveCount() is above zero.
     * With a count of zero the list is shown together with the map unavailable toast.
     */
    private void showOrderView() {
        if ( isLastPresentation(PersistenceManager.ResultType.MAP) && orderManager.getActiveCount() <= 0) {
            showOrderList();
            showMapUnavailable();
        } else if (isLastPresentation(PersistenceManager.ResultType.MAP)) {
            showMap();
        } else {
            showOrderList();
        }

        refreshUi();

        if (badgeCount != null) {
            badgeCount.invalidate();
        }
    }

    /**
     * Adds without animation and does nothing when a fragment with this tag already exists.
     */
    private void addFragment(int containerId, Fragment fragment, String tag) {
        addFragmentIfAbsent(containerId, fragment, 0, 0, tag);
    }

    /**
     * Always replaces the container's content even if the tag is present; commitAllowingStateLoss
     * lets it run from callbacks after state has been saved without throwing, at the cost of the
     * change possibly not being restored.
     */
    private void addFragmentWithAnimation(int containerId, Fragment fragment, int enterAnim, int exitAnim, String tag) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        if (enterAnim != 0 || exitAnim != 0) {
            transaction.setCustomAnimations(enterAnim, exitAnim);
        }

        transaction.replace(containerId, fragment, tag);
        transaction.commitAllowingStateLoss();
    }

    /**
     * Same transaction as addFragmentWithAnimation but skipped entirely when the tag is already
     * present.
     */
    private void addFragmentIfAbsent(int containerId, Fragment fragment, int enterAnim, int exitAnim, String tag) {
        if ( !hasFragment(tag)) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

            if (enterAnim != 0 || exitAnim != 0) {
                transaction.setCustomAnimations(enterAnim, exitAnim);
            }

            transaction.replace(containerId, fragment, tag);
            transaction.commitAllowingStateLoss();
        }
    }

    private boolean hasFragment(String fragmentTag) {
        return getSupportFragmentManager().findFragmentByTag(fragmentTag) != null;
    }

    private void removeFragment(String tag) {
        Fragment f = getSupportFragmentManager().findFragmentByTag(tag);
        if (f != null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.remove(f);
            transaction.commitAllowingStateLoss();
        }
    }

    /**
     * The tag check keeps repeated calls from stacking copies of the same dialog.
     */
    private void showDialogIfAbsent(DialogFragment dialog, String tag) {
        if ( !hasFragment(tag)) {
            dialog.show(getSupportFragmentManager(), tag);
        }
    }

    /**
     * A stored value of null matches neither type, so before any choice is saved showOrderView
     * picks the list and updateContainerLayout takes the delayed reset branch.
     */
    private boolean isLastPresentation(PersistenceManager.ResultType resultType) {
        String lastPresentation = preferences.getString("last_used_order_presentation");
        return (lastPresentation != null && lastPresentation.equals(resultType.toString()));
    }

    private void saveLastPresentation(PersistenceManager.ResultType resultType) {
        preferences.setString("last_used_order_presentation", resultType.toString());
    }

    /**
     * An unknown serial number returns early and leaves any existing panel and notice untouched.
     */
    private void showMeter(String deviceId) {
        CachedMeter meter = meterCache.getMeterBySerialNumber(deviceId);

        if (meter == null) {
            AppLog.logVerbose(TAG, "No cachedMeter found for serial number: " + deviceId);
            return;
        }

        meterInteractionFragment = (MeterInteractionFragment)getSupportFragmentManager().findFragmentByTag(meterProgressFragmentTag);

        // Fragment already exists with the same serial number, ignore
        if (meterInteractionFragment != null && meterInteractionFragment.isSerialNumber(meter.serialNumber)) {
            return;
        }

        findViewById(R.id.meter_interaction_container).setVisibility(View.VISIBLE);

        // The new panel replaces any panel for another meter in the same container, sliding in
        // from the bottom; the notice is only added if not already shown.
        meterInteractionFragment = MeterInteractionFragment.newInstance(meter.serialNumber, meter.address, meter.gatewaySerialNumber);
        addFragmentWithAnimation(R.id.meter_interaction_container, meterInteractionFragment, R.anim.slide_in_from_bottom, 0, meterProgressFragmentTag);
        showNotice(getString(R.string.order_bulk_notice_fragment));
    }

    private void showNotice(String text) {
        Fragment noticeFragment = NoticeFragment.newInstance(text);
        addFragmentIfAbsent(R.id.notice_container, noticeFragment, R.anim.slide_in_from_top, 0, noticeFragmentTag);
    }

    /**
     * Mirror of resetContainerLayout: ALIGN_TOP is cleared and the container is placed above
     * progress_wrapper, so the list does not cover the handled count.
     */
    private void setContainerBelowProgress() {
        FrameLayout container = findViewById(R.id.fragment_container);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)container.getLayoutParams();
        layoutParams.addRule(RelativeLayout.ALIGN_TOP, 0);
        layoutParams.addRule(RelativeLayout.ABOVE, R.id.progress_wrapper);
        container.setLayoutParams(layoutParams);
    }

    /**
     * When the map reports a change, the list is shown with the map unavailable toast.
     */
    @Override
    public void onMapContentChanged() {
        showOrderList();
        showMapUnavailable();
    }

    @Override
    public void onStatusDismissed() {
        resumeOrder();
    }

    @Override
    public void onShowListRequested() {
        showOrderList();
        updateContainerLayout();
    }

    /**
     * The map needs getActiveCount() above zero; otherwise only the toast is shown.
     */
    @Override
    public void onShowMapRequested() {
        if (orderManager.getActiveCount() > 0) {
            showMap();
        } else {
            showMapUnavailable();
        }
        updateContainerLayout();
    }

    /**
     * processAllMeters runs off the main thread; ReloadOrdersTask returns to the view when it
     * ends.
     */
    @Override
    public void onRetryAll() {
        new ReloadOrdersTask().execute();
    }

    @Override
    public void onFailedMetersRequested() {
        showDialogIfAbsent(OrderFailedMetersDialogFragment.newInstance(orderManager.getFailedMeters()), failedMetersDialogFragmentTag);
    }

    /**
     * Reached after pauseOrder asked for confirmation; listeners are removed before pausing so no
     * redraw follows, and the status dialog's finished flag follows the manager's state.
     */
    @Override
    public void onConfirmed() {
        dismissDialog(confirmationDialogFragmentTag);
        unregisterListeners();
        orderManager.pause();
        showStatusDialog(orderManager.isFinished());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only when hasSingleSupportedBcu() holds is the order resumed and the current list or map
        // restored; otherwise the result is ignored.
        if (requestCode == 9864) {
            if (readerManager.hasSingleSupportedBcu()) {
                orderManager.resume();
                restoreFragments();
            }
        } else if (requestCode == 1001) {
            // returning from meter view activity
            if (resultCode == RESULT_OK) {
                String serial = data.getStringExtra("meter_id");
                AppLog.logDebug(TAG, "Received Retry for meter: " + serial);
                if (serial != null) {
                    new RetryMeterTask().execute(serial);
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        handleBackNavigation();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ((App) getApplicationContext()).getAppDatabase().inject(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reading);

        if (savedInstanceState != null) {
            finishRequested = savedInstanceState.getBoolean("mIsFinishing", false);
        }
    }

    /**
     * The badge shows getFailedMeterCount(); tapping it opens the failed meters dialog.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_orders_bulk, menu);

        MenuItem menuItem = menu.findItem(R.id.error_badge);
        MenuItemCompat.setActionView(menuItem, R.layout.menu_item_with_badge);
        RelativeLayout actionView = (RelativeLayout)MenuItemCompat.getActionView(menuItem);
        actionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onFailedMetersRequested();
            }
        });

        // The badge is filled here once and kept current by updateBadgeCount on each refresh.
        badgeCount = actionView.findViewById(R.id.badge_count);
        badgeCount.setText(String.valueOf(orderManager.getFailedMeterCount()));

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only a real finish touches the order: a finished order is reset, any other is left
        // paused; recreation without finishing leaves the order as it was.
        if (isFinishing()) {
            if (orderManager.isFinished()) {
                orderManager.reset();
            } else {
                orderManager.pause();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        }

        handleBackNavigation();

        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Detaching here stops order and reader events from driving the UI while the activity is
        // in the background; the connection problem and progress dialogs are closed too.
        unregisterListeners();
        showConnectionProblem();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        AppLog.logInfo(TAG, "onPostResume: OrderManager state: " + orderManager.getState());


        // Not started, launch via extra in intent
        if (orderManager.isNotStarted()) {
            // A missing "EXTRA_ORDER_ID" extra passes -1 to loadOrder; listeners are registered
            // first so onOrderLoaded is received.
            if (getIntent() != null) {
                registerListeners();
                loadOrder(getIntent().getIntExtra("EXTRA_ORDER_ID", -1));
            } else {
                finish();
            }
            return;
        }

        // The paused branch does not return, so it falls through to the reader check, which may
        // add the connection dialog; the running branch below is then skipped.
        if (orderManager.isPaused()) {
            showStatusDialog(false);
        } else if (orderManager.isFinished()) {
            // finishRequested set means a FinishOrderTask was started before recreation, so only
            // the finishing progress is shown.
            if (finishRequested) {
                showFinishingProgress();
            } else {
                showStatusDialog(true);
            }
            return;
        }

        // Enforce the reader connection
        if (ensureConnected()) {
            return;
        }

        // A running order is redrawn, listeners reattached, and the command in progress cancelled.
        if (orderManager.isRunning()) {
            showOrderView();
            registerListeners();
            orderManager.cancelCurrentCommand();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("mIsFinishing", finishRequested);
    }

    /**
     * Returns true when the reader is missing, after pausing and showing the connection dialog;
     * every caller stops on true.
     */
    public boolean ensureConnected() {
        if ( !readerManager.hasSingleSupportedBcu()) {
            onConnectionLost();
            return true;
        }

        return false;
    }

    /**
     * Replaces whatever the container holds, the map included, and records LIST only when the list
     * was actually added.
     */
    public void showOrderList() {
        if (hasFragment(listFragmentTag)) return;

        addFragmentIfAbsent(R.id.fragment_container, new OrderBulkListFragment(),
                R.anim.slide_in_from_right, R.anim.slide_out_to_left, listFragmentTag);
        saveLastPresentation(PersistenceManager.ResultType.LIST);
    }

    @Override
    public void onFinishRequested() {
        finishRequested = true;
        new FinishOrderTask().execute();
    }

    /**
     * Returns false without saving MAP when the map is already shown or the Play Services check
     * fails.
     */
    public boolean showMap() {
        if (hasFragment(mapFragmentTag)) return false;

        if (!new PlayServicesChecker().checkPlayServices(this)) {
            return false;
        }

        addFragmentIfAbsent(R.id.fragment_container, new OrderBulkMapFragmentFactory().createFragment(),
                R.anim.slide_in_from_left, R.anim.pop_slide_out_to_right, mapFragmentTag);
        saveLastPresentation(PersistenceManager.ResultType.MAP);

        return true;
    }

    @Override
    public void onCountChanged(int remaining) {

    }

    @Override
    public void onMeterSelected(String serialNumber) {
        Intent intent = new Intent(this, MeterViewActivity.class);
        intent.putExtra("meter_id",  serialNumber);
        // Request code 1001 is what onActivityResult uses to recognise this activity's return.
        intent.putExtra("order_id", orderManager.order.order.getId());

        startActivityForResult(intent, 1001);
    }

    public void showMapUnavailable() {
        // The pending count is formatted into the message, e.g. 3 pending meters fills the
        // placeholder with "3".
        Toast toast = Toast.makeText(getApplicationContext(),
                String.format(getString(R.string.cannot_show_map_gps_corrdinates_are_unknown),
                        String.valueOf(orderManager.getPendingCount())), Toast.LENGTH_LONG);
        toast.show();
    }

    public void updateBadgeCount() {
        if (badgeCount != null) {
            badgeCount.setText(String.valueOf(orderManager.getFailedMeterCount()));
        }
    }

    /**
     * Non-cancelable and indeterminate, so it only closes through hideProgressDialog.
     */
    private void showProgressDialog(int title, int summary) {

        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(getString(title));
        progressDialog.setMessage(getString(summary));
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(true);
        progressDialog.show();
    }

    /**
     * With a meter in focus the order keeps running and only a confirmation dialog appears;
     * pausing then happens in onConfirmed.
     */
    private void pauseOrder(boolean finished) {
        OrderMeter deviceInFocus = orderManager.getDeviceInFocus();

        if (deviceInFocus != null) {
            showDialogIfAbsent(OrderConfirmationDialogFragment.newInstance(), confirmationDialogFragmentTag);
        } else {
            AppLog.logInfo(TAG, "pauseOrder: orderFinished=" + finished);
            orderManager.pause();
            unregisterListeners();
            showStatusDialog(finished);
        }
    }

    private void showStatusDialog(boolean finished) {
        DialogFragment dialog = OrderBulkStatusDialogFragment.newInstance(finished);
        // A finished status dialog cannot be cancelled; a paused one can.
        if (finished) {
            dialog.setCancelable(false);
        }
        showDialogIfAbsent(dialog, statusDialogFragmentTag);
        showConnectionProblem();
    }

    private void dismissDialog(String tag) {
        // The cast assumes any fragment under this tag is a DialogFragment; a missing one is
        // ignored.
        DialogFragment dialog = (DialogFragment)getSupportFragmentManager().findFragmentByTag(tag);
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * The progress dialog shown here is closed in uiCallback.onOrderLoaded.
     */
    private void loadOrder(int orderId) {
        AppLog.logInfo(TAG, "loadOrder: orderId=" + orderId);
        showLoadingProgress();
        orderManager.loadOrderAsync(orderId);
    }

    /**
     * onPreExecute clears the meter panel, notice and handled-count fragment and shows progress on
     * the main thread, finish() runs in the background, and onPostExecute closes the dialog and
     * the activity.
     */
    private class FinishOrderTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            orderManager.finish();
            return null;
        }

        @Override
        protected void onPreExecute() {
            hideAllOverlays();
            removeFragment(orderProgressFragmentTag);
            showFinishingProgress();
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            hideProgressDialog();
            finish();
        }
    }

    /**
     * After processAllMeters, a paused or finished order goes through resumeOrder, any other state
     * redraws the view; the current list or map is restored in both cases.
     */
    private class ReloadOrdersTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            orderManager.processAllMeters();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if ( !orderManager.isPaused() && !orderManager.isFinished()) {
                showOrderView();
            } else {
                resumeOrder();
            }
            restoreFragments();
        }
    }

    private class RetryMeterTask extends AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(String... meterId) {

            // Only one serial number is expected, as passed from onActivityResult; any other count
            // only logs.
            if (meterId.length == 1) {
                AppLog.logDebug(TAG, "Setting " + meterId[0] + " to pending");
                orderManager.startMeter(meterId[0]);
            } else {
                AppLog.logVerbose(TAG, "Failed to retry meter, no serial received.");
            }
            return null;
        }

        /**
         * Follows the same return path as ReloadOrdersTask.onPostExecute.
         */
        @Override
        protected void onPostExecute(Void avoid) {
            if ( !orderManager.isPaused() && !orderManager.isFinished()) {
                showOrderView();
            } else {
                resumeOrder();
            }
            restoreFragments();
        }
    }
}
