/*
 * Shows one infrastructure device, found in an injected cache by the id passed in the fragment
 * arguments, and lets the user stage meter slot changes in an injected updater before sending
 * commands to the device through a separate order activity. Menu items, buttons and confirm
 * dialogs all lead to runCommand, which asks the updater for the command set of a request code and
 * starts the order activity for a result. onActivityResult feeds the returned status back into the
 * updater, and updateViews redraws the screen from the cache entry and the updater. Most actions
 * first check updater.isChanged() and show a discard dialog instead of acting. Three dialog-state
 * fields are shared by the dialog callbacks and saved across recreation.
 */
package com.selvomex.readyapp.ui.infrastructure;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.meter.reader.model.DeviceAddress;
import app.util.AppLog;

import com.selvomex.meterdriver.kmp.commands.gcdcommands.WMBusExtendedIdentity;
import com.selvomex.meterdriver.kmp.commands.gcdcommands.WMBusIdentity;
import com.selvomex.readyapp.App;
import com.selvomex.readyapp.AppConfig;
import com.selvomex.readyapp.R;
import com.selvomex.readyapp.db.PersistenceManager;
import com.selvomex.readyapp.devices.DeviceType;
import com.selvomex.readyapp.devices.NetworkManager;
import com.selvomex.readyapp.error.DataParseException;
import com.selvomex.readyapp.infrastructure.InfrastructureCommands;
import com.selvomex.readyapp.infrastructure.InfrastructureFormatter;
import com.selvomex.readyapp.infrastructure.InfrastructureUpdater;
import com.selvomex.readyapp.order.status.DeviceStatus;
import com.selvomex.readyapp.ui.NetworkSelectDeviceActivity;
import com.selvomex.readyapp.ui.dialog.DialogManager;
import com.selvomex.readyapp.ui.dialog.OkCancelDialogFragment;
import com.selvomex.readyapp.ui.dialog.OkDialogFragment;
import com.selvomex.readyapp.ui.order.OrderSingleActivity;
import com.selvomex.readyapp.ui.repeaterlist.RepeaterLinkItemFactory;
import com.selvomex.readyapp.util.DateFormatter;
import com.selvomex.readyapp.util.TextUtils2;
import com.selvomex.readyapp.util.UiUtils;
import com.selvomex.readyapp.cache.InfrastructureDraft;
import com.selvomex.readyapp.cache.InfrastructureProvider;
import com.selvomex.readyapp.utils.ui.ViewEnablingUtils;

import java.util.Date;
import java.util.Locale;

import javax.inject.Inject;

/**
 * The host activity must implement OnInfrastructureViewFragmentListener; edit, refresh and
 * connection-test requests go to it instead of being handled here.
 */
public class InfrastructureViewFragment extends Fragment implements NavigationGuard, OkCancelDialogFragment.OkCancelListener, OkDialogFragment.OkListener {

    private static final String TAG = "InfrastructureViewFragment";
    private static final String EXTRA_ID = "extra_id";

    /**
     * Request code for the meter picker; every other code reaching onActivityResult is treated as
     * a command code from runCommand.
     */
    private static final int REQUEST_CODE_ADD_METER = 101;

    /**
     * Request code of the confirm dialog on screen; -1 marks an error, retry or discard dialog.
     * onOkClicked runs this code only when it is above 0.
     */
    private int mRequestedDialog = -1;

    /**
     * True while an error dialog is shown; OK then finishes the activity, and updateViews will not
     * start an automatic refresh.
     */
    private boolean mShowingErrorToUser = false;

    /**
     * Code of the command last started. runCommand refuses to start the same code again while it
     * is set; it is cleared on RESULT_OK and before a retry, and kept on failure so Retry can
     * rerun it.
     */
    private int mCurrentRequestCode = -1;

    @Inject
    PersistenceManager mDatabase;

    @Inject
    InfrastructureProvider mInfrastructureCache;

    @Inject
    InfrastructureUpdater updater;

    /**
     * Refetched by serial number in each onResume; null when the lookup fails.
     */
    private InfrastructureDraft cachedInfrastructure;

    private TextView deviceIdText;
    private ImageView linkQualityIcon;
    private TextView linkQualityText;
    private TextView operationStateText;

    private LinearLayout tableDataLayout;
    private LinearLayout attachedMetersLayout;

    private LinearLayout mainContentLayout;

    private Button onlineModeButton;
    private Button externalModeButton;
    private Button applyButton;
    private Button cancelButton;

    /**
     * Only set once the options menu is created, so it can still be null.
     */
    private MenuItem deactivateMenuItem;

    /**
     * Visible only while updater.hasMeterSlots() is true.
     */
    private TextView priorityBridgeInfoText;

    private OnInfrastructureViewFragmentListener mListener;

    /**
     * The id goes into the arguments so it survives recreation; onCreate reads it back.
     */
    public static InfrastructureViewFragment newInstance(String infrastructureId) {
        final InfrastructureViewFragment fragment = new InfrastructureViewFragment();
        final Bundle args = new Bundle();
        args.putString(EXTRA_ID, infrastructureId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Empty public constructor, which the framework needs to recreate the fragment.
     */
    public InfrastructureViewFragment() {}

    @Override
    public boolean isFinishRequired() {
        return false;
    }

    @Override
    public boolean canLeave() {
        if (updater.isChanged()) {
            confirmDiscardChanges();
            return false;
        } else {
            return true;
        }
    }

    @Override
    public void onAttach(Context context) {
        AppLog.logDebug(TAG, "onAttach");
        super.onAttach(context);
        try {
            mListener = (OnInfrastructureViewFragmentListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnInfrastructureViewFragmentListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_infrastructure_view, container, false);

        mainContentLayout = view.findViewById(R.id.main_content);

        tableDataLayout = view.findViewById(R.id.tableDataInfrastructureDevice);
        attachedMetersLayout = view.findViewById(R.id.attached_meters_list);
        deviceIdText = view.findViewById(R.id.text_view_device_id);
        linkQualityIcon = view.findViewById(R.id.link_quality_icon);
        linkQualityText = view.findViewById(R.id.link_quality_text);

        operationStateText = view.findViewById(R.id.text_view_opearation_state);

        priorityBridgeInfoText = view.findViewById(R.id.priority_bridge_information);

        externalModeButton = view.findViewById(R.id.btn_activate_bridge);
        externalModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(updater.isChanged()) {
                    confirmDiscardChanges();
                } else {
                    // Confirm code 1006; pressing OK makes onOkClicked call runCommand(1006).
                    showConfirmDialog(getString(R.string.activate), String.format(
                            getString(R.string.ready4gbridge_confirm_activate),
                            cachedInfrastructure.serialNumber),
                            1006);
                }
            }
        });

        onlineModeButton = view.findViewById(R.id.btn_test_connection);
        onlineModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(updater.isChanged()) {
                    confirmDiscardChanges();
                } else {
                    // The connection test is delegated to the host, with no confirm dialog.
                    mListener.onTestConnectionRequested(cachedInfrastructure.serialNumber);
                }
            }
        });

        cancelButton = view.findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLog.logDebug(TAG, "User cancelled changes, resetting infrastructureUpdater");
                // Cancel discards the staged meter changes by having the updater rebuild its meter
                // slots, then redraws the screen.
                updater.rebuildMeterSlots();
                updateViews();
            }
        });

        applyButton = view.findViewById(R.id.apply_button);
        applyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // There is no isChanged check here because updateButtonStates shows Apply only
                // while changes exist; OK runs request code 1003.
                showConfirmDialog(getString(R.string.apply), getString(R.string.ready4gbridge_confirm_apply_changes),
                        1003);
            }
        });


        // Only on recreation; the keys match those written in onSaveInstanceState.
        if (savedInstanceState != null) {
            mRequestedDialog = savedInstanceState.getInt("mRequestedDialog", -1);
            mShowingErrorToUser = savedInstanceState.getBoolean("mShowingErrorToUser", false);
            mCurrentRequestCode = savedInstanceState.getInt("mCurrentRequestCode", -1);

            FragmentManager fragmentManager = getFragmentManager();
            if (fragmentManager != null) {
                restoreDialogListeners(fragmentManager);
            }
        }

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App app = (App) getContext().getApplicationContext();
        app.getAppDatabase().inject(this);

        setHasOptionsMenu(true);

        Bundle arguments = getArguments();
        String id = null;
        if (arguments != null) {
            id = arguments.getString(EXTRA_ID);
        }

        cachedInfrastructure = mInfrastructureCache.findInfrastructure(id);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("mRequestedDialog", mRequestedDialog);
        outState.putBoolean("mShowingErrorToUser", mShowingErrorToUser);
        outState.putInt("mCurrentRequestCode", mCurrentRequestCode);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (cachedInfrastructure != null) {
            InfrastructureDraft cachedInfrastructureF = mInfrastructureCache.findInfrastructure(cachedInfrastructure.serialNumber);
            cachedInfrastructure = cachedInfrastructureF;

            if (cachedInfrastructureF != null) {
                if (!cachedInfrastructureF.isValid()) {
                    AppLog.logDebug(TAG, "CachedInfrastructure has no address information, requesting user input");
                    mListener.onEditRequested(cachedInfrastructure.serialNumber);
                } else {
                    updateViews();
                }
            } else {
                AppLog.logWarn(TAG, "could not lookup Cached Infrastructure, exit activity");
                FragmentActivity activity = getActivity();
                if (activity != null) {
                    // Something is wrong and we don't want to operate, we just exit.
                    activity.finish();
                }
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_infrastructure_view, menu);
        deactivateMenuItem = menu.findItem(R.id.menu_deactivate_bridge);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case R.id.menu_update:
                if(updater.isChanged()) {
                    confirmDiscardChanges();
                } else {
                    runCommand(2002);
                }
                return true;
            case R.id.menu_edit:
                if(updater.isChanged()) {
                    confirmDiscardChanges();
                } else {
                    mListener.onEditRequested(cachedInfrastructure.serialNumber);
                }
                return true;
            case R.id.menu_remove_all:
                if(updater.isChanged()) {
                    confirmDiscardChanges();
                } else {
                    showConfirmDialog(getString(R.string.remove_all), String.format(
                            getString(R.string.ready4gbridge_confirm_remove_all),
                            cachedInfrastructure.serialNumber), 1004);
                }
                return true;
            case R.id.menu_deactivate_bridge:
                if(updater.isChanged()) {
                    confirmDiscardChanges();
                } else {
                    showConfirmDialog(getString(R.string.deactivate), String.format(
                            getString(R.string.ready4gbridge_confirm_deactivate),
                            cachedInfrastructure.serialNumber),
                            1005);
                }
                return true;
            // The deactivate item's visibility is worked out when mainMenu is selected; it shows
            // only when a cache entry exists and the operation state is 3.
            case R.id.mainMenu:
                if(deactivateMenuItem != null) {
                    deactivateMenuItem.setVisible(cachedInfrastructure != null && updater.getOperationState() == 3);
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Used when an order returns result code 2.
     */
    private void requestInfrastructureUpdate() {
        mListener.onUpdateRequested();
    }

    /**
     * Rebuilds the meter list from updater.getMeters(). Null entries are free slots with an add
     * action, and filled entries show the identity with a remove action. Rows alternate shading by
     * index parity, so i=0 passes true and i=1 passes false.
     */
    private void refreshAttachedMeters() {
        attachedMetersLayout.removeAllViews();

        WMBusIdentity[] meters = updater.getMeters();

        if(meters != null) {
            for (int i = 0; i < meters.length; i++) {
                // The remove listener captures this copy, because the loop variable i is not
                // effectively final.
                int index = i;

                if(meters[i] == null) {
                    View addMeterBtn = RepeaterLinkItemFactory.createListItem(getActivity(), attachedMetersLayout, getString(R.string.repeater_free_slot), null, getString(R.string.add), (i % 2 == 0));
                    addMeterBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Guards against clicks after detach, when getActivity() would be
                            // null. The picker gets the meter type, this device's serial and the
                            // target type, and its result arrives with REQUEST_CODE_ADD_METER.
                            if(isAdded()) {
                                Intent intent = new Intent(getActivity(), NetworkSelectDeviceActivity.class);
                                intent.putExtra("deviceType", DeviceType.Meter.ordinal());
                                intent.putExtra("deviceId", cachedInfrastructure.serialNumber);
                                intent.putExtra("deviceTargetType", DeviceType.READy4GBridge.ordinal());
                                startActivityForResult(intent, REQUEST_CODE_ADD_METER);
                            }
                        }
                    });
                } else  {
                    // Stays "unknown" unless the entry is an extended identity that carries a
                    // status and count.
                    String infoText = getString(R.string.unknown);
                    if (meters[i] instanceof WMBusExtendedIdentity) {
                        WMBusExtendedIdentity extendedIdentity = (WMBusExtendedIdentity) meters[i];
                        infoText = InfrastructureFormatter.describeState(getContext(), extendedIdentity.status, extendedIdentity.count);
                    }

                    View btn = RepeaterLinkItemFactory.createListItem(getActivity(), attachedMetersLayout, meters[i].getIdentityNumber(), infoText, getString(R.string.remove), (i % 2 == 0));
                    btn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Removal is only staged in the updater; nothing is sent to the device
                            // until Apply is confirmed.
                            updater.clearMeter(index);
                            updateViews();
                        }
                    });
                }
            }
        }

        if(updater.hasMeterSlots()) {
            priorityBridgeInfoText.setVisibility(View.VISIBLE);
        } else {
            priorityBridgeInfoText.setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(resultCode == Activity.RESULT_OK) {
            mCurrentRequestCode = -1;
        }

        AppLog.logDebug(TAG, "onActivityResult: RequestCode: " + requestCode + " ResultCode: " + resultCode);

        switch (requestCode) {
            case REQUEST_CODE_ADD_METER:
                if (resultCode == Activity.RESULT_OK) {
                    // The chosen meter is only staged in the updater; it reaches the device
                    // through the Apply command.
                    String deviceId = data.getStringExtra("deviceId");
                    DeviceAddress deviceAddress = (DeviceAddress) data.getSerializableExtra("mbusdevice");
                    if (deviceId != null) {
                        AppLog.logDebug(TAG, "Adding " + deviceAddress.label + " to infrastructureUpdater.");
                        updater.addMeter(WMBusIdentity.fromRawIdentity(deviceAddress));
                    }
                }
                break;
            default:
                // Handles the result of every command code. The status is parsed into the updater,
                // and the screen is redrawn by onResume, which Android calls after
                // onActivityResult. A DataParseException hides the content and shows the
                // unsupported-configuration dialog once, asking it to close the calling activity.
                if (resultCode == Activity.RESULT_OK) {
                    DeviceStatus status = (DeviceStatus) data.getSerializableExtra("OrderResult");
                    AppLog.logDebug(TAG, "Received: " + status.toString());

                    try {
                        updater.update(status);
                    } catch (DataParseException exception) {
                        mShowingErrorToUser = true;
                        AppLog.logDebug(TAG, "IllegalConfiguration");
                        mainContentLayout.setVisibility(View.GONE);
                        if(!DialogManager.isShowing(DialogManager.DialogType.UNSUPPORTED_CONFIGURATION)) {
                            Bundle args = new Bundle();
                            args.putBoolean("close_calling_activity", true);
                            DialogManager.show(getActivity(), DialogManager.DialogType.UNSUPPORTED_CONFIGURATION, args);
                        }
                    }
                } else if (resultCode == 2) {
                    requestInfrastructureUpdate();
                } else {
                   showErrorToUser(requestCode, resultCode);
                }
        }
    }

    /**
     * Replaces any dialog under the shared tag and records requestCode so onOkClicked knows which
     * command to run. For example, Activate sets 1006 and OK then calls runCommand(1006).
     */
    private void showConfirmDialog(String title, String message, int requestCode) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            AppLog.logError(TAG, "Failed to show OkCancelDialog, activity was null", null);
            return;
        }

        FragmentManager fm = activity.getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment prev = fm.findFragmentByTag("dialogfragment_tag");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        mRequestedDialog = requestCode;

        OkCancelDialogFragment newFragment = new OkCancelDialogFragment();
        newFragment.configure(this, title, message);
        newFragment.show(ft, "dialogfragment_tag");
    }

    /**
     * The flag is set before the fragment-manager check, so it is set even when no dialog appears.
     * Result code 5 and 6 get their own messages, and every other code gets a generic one; all use
     * the retry dialog.
     */
    private void showErrorToUser(int requestCode, int resultCode) {
        mShowingErrorToUser = true;
        AppLog.logError(TAG, "showErrorToUser: RequestCode: " + requestCode + " ResultCode: " + resultCode, null);

        if(getFragmentManager() == null) {
            return;
        }

        switch (resultCode) {
            case 5:
                showOkCancelDialog(getString(R.string.error_unknown_title), getString(R.string.failed_to_add_meter));
                break;
            case 6:
                showOkCancelDialog(getString(R.string.communication_error), getString(R.string.could_not_find_device));
                break;
            default:
                showOkCancelDialog(getString(R.string.communication_error), getString(R.string.technical_problem_bcu));
                break;
        }
    }

    /**
     * The cancel button is labelled Retry. Setting mRequestedDialog to -1 makes onCancelClicked
     * treat it as a retry of mCurrentRequestCode.
     */
    private void showOkCancelDialog(String title, String message) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            AppLog.logError(TAG, "Failed to show OkCancelDialog, activity was null", null);
            return;
        }

        FragmentManager fm = activity.getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment prev = fm.findFragmentByTag("dialogfragment_tag");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        mRequestedDialog = -1;

        OkCancelDialogFragment newFragment = new OkCancelDialogFragment();
        newFragment.configure(this, title, message, getString(R.string.retry));
        newFragment.show(ft, "dialogfragment_tag");
    }

    /**
     * Does not touch mRequestedDialog; the caller sets it first, as confirmDiscardChanges does.
     */
    private void showOkDialog(String title, String message) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            AppLog.logError(TAG, "Failed to show OkDialog, activity was null", null);
            return;
        }

        FragmentManager fm = activity.getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment prev = fm.findFragmentByTag("dialogfragment_tag");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        OkDialogFragment newFragment = new OkDialogFragment();
        newFragment.configure(this, title, message);
        newFragment.show(ft, "dialogfragment_tag");
    }

    /**
     * Each dialog type is checked on its own, and only the dialog under the shared tag is handled.
     */
    private void restoreDialogListeners(FragmentManager fragmentManager) {
        Fragment dialogFragment = fragmentManager.findFragmentByTag("dialogfragment_tag");
        if (dialogFragment instanceof OkCancelDialogFragment) {
            ((OkCancelDialogFragment)dialogFragment).configure(this);
            AppLog.logDebug(TAG, "Restored listener on OkCancelDialogFragment");
        }  if (dialogFragment instanceof OkDialogFragment) {
            ((OkDialogFragment)dialogFragment).configure(this);
            AppLog.logDebug(TAG, "Restored listener on OkDialogFragment");
        }
    }

    @Override
    public void onOkClicked() {
        AppLog.logDebug(TAG, "handleOkClick");
        if (mShowingErrorToUser) {
            mShowingErrorToUser = false;
            AppLog.logDebug(TAG, "We have nothing to show, so we close the activity");
            mainContentLayout.setVisibility(View.INVISIBLE);

            FragmentActivity activity = getActivity();
            if (activity != null) {
                activity.finish();
            }
        } else if (mRequestedDialog > 0) {
            AppLog.logDebug(TAG, "Handling ok click for: " + mRequestedDialog);
            runCommand(mRequestedDialog);
        }
    }

    @Override
    public void onCancelClicked() {
        if (mRequestedDialog == -1 && mCurrentRequestCode > 0) {
            // Retry current command
            AppLog.logDebug(TAG, "Handling retry for: " + mCurrentRequestCode);
            int retryCode = mCurrentRequestCode;
            // Cleared first, or runCommand would see the same code and return at its duplicate
            // guard.
            mCurrentRequestCode = -1;
            mShowingErrorToUser = false;
            runCommand(retryCode);
        } else if (mShowingErrorToUser) {
            mShowingErrorToUser = false;
            AppLog.logDebug(TAG, "handleCancelClick");
            mainContentLayout.setVisibility(View.INVISIBLE);

            FragmentActivity activity = getActivity();
            if (activity != null) {
                activity.finish();
            }
        } else if (mRequestedDialog > 0) {
            AppLog.logDebug(TAG, "User cancelled: " + mRequestedDialog);
        }
    }

    /**
     * Clears both fields so that OK in onOkClicked neither finishes the activity nor runs a
     * command. Staged changes are dropped only through the Cancel button.
     */
    private void confirmDiscardChanges() {
        if(getFragmentManager() != null) {
            mShowingErrorToUser = false;
            mRequestedDialog = -1;

            showOkDialog(getString(R.string.data_changed), getString(R.string.confirm_you_have_unsaved_changes));
        }
    }

    private void runCommand(int requestCode) {
        // An order is already in progress and we don't want to ask again
        if (mCurrentRequestCode == requestCode) {
            AppLog.logWarn(TAG, "Command: " + requestCode + " already running!");
            return;
        }

        // Stored before the command lookup; the result comes back to the default branch of
        // onActivityResult under this code.
        mCurrentRequestCode = requestCode;
        AppLog.logDebug(TAG, "runCommand: " + requestCode);

        // The updater maps the request code to the commands, arguments and operation the order
        // activity needs.
        InfrastructureCommands commands = updater.getOperationCommands(requestCode);

        if(commands != null) {
            Intent intent = OrderSingleActivity.createInfrastructureIntent(getActivity(), cachedInfrastructure, commands.commands, commands.arguments, commands.operation);
            startActivityForResult(intent, requestCode);
        } else {
            AppLog.logError(TAG, "Unknown command!", null);
            Toast.makeText(getContext(), "Unknown command!", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * When the updater accepts the cache entry, this draws the device, its meters, buttons and
     * state. Otherwise it starts the identity-list command 2002, unless an error dialog is up, so
     * it does not keep retrying behind it. The duplicate guard in runCommand stops a second launch
     * while 2002 runs, and a later resume redraws.
     */
    private void updateViews() {
        AppLog.logDebug(TAG, "Updating views");

        if (cachedInfrastructure != null) {
            if (updater.isCacheValid(cachedInfrastructure)) {
                mainContentLayout.setVisibility(View.VISIBLE);

                NetworkManager.setSignalIcon(cachedInfrastructure.getFlags(), linkQualityIcon);
                // -200 marks a missing signal reading
                if (cachedInfrastructure.getFlags() == -200) {
                    linkQualityText.setText(" ");
                } else {
                    // The flags value is shown as signal strength, so -75 becomes "-75 dBm".
                    String rssiValue = String.format(Locale.getDefault(), "%d dBm", cachedInfrastructure.getFlags());
                    linkQualityText.setText(rssiValue);
                }

                deviceIdText.setText(cachedInfrastructure.serialNumber);
                tableDataLayout.removeAllViews();
                tableDataLayout.addView(UiUtils.createTableRow(getActivity(), getString(R.string.street), displayOrDash(cachedInfrastructure.getAddress())));
                tableDataLayout.addView(UiUtils.createTableRow(getActivity(), getString(R.string.city), displayOrDash(cachedInfrastructure.getCity())));

                // Shown only when both values are present, for example "52.1 13.4"; otherwise a
                // hint text is shown.
                final String coordinates = cachedInfrastructure.getLatitude() != null && cachedInfrastructure.getLongitude() != null ?
                        cachedInfrastructure.getLatitude() + " " + cachedInfrastructure.getLongitude() :
                        getString(R.string.no_coordinates_update);

                tableDataLayout.addView(UiUtils.createTableRow(getActivity(), getString(R.string.coordinates), coordinates));
                tableDataLayout.addView(UiUtils.createTableRow(getActivity(), getString(R.string.note), displayOrDash(cachedInfrastructure.getNote())));

                // Only debug builds with sync state 2 show the acknowledgement time.
                if(AppConfig.isDebugBuild && updater.getSyncState() == 2) {
                    tableDataLayout.addView(UiUtils.createTableRow(getActivity(), getString(R.string.connection_to_server), DateFormatter.formatDateTime(getActivity(), new Date(updater.getAckTimeMillis()))));
                }

                // These depend only on the updater, so they run only when the cache entry is
                // accepted.
                refreshAttachedMeters();
                updateButtonStates();
                updateOperationState();
            } else {
                AppLog.logDebug(TAG, "CachedInfrastructure is to old, getting identity list");
                if (!mShowingErrorToUser) {
                    runCommand(2002);
                } else {
                    AppLog.logDebug(TAG, "Showing error to user, runCommand not called!");
                }
            }
        } else {
            AppLog.logError(TAG, "CachedInfrastructure is null", null);
        }
    }

    /**
     * Only two-channel devices get the test button and the edit buttons. With changes, Apply and
     * Cancel replace Activate; without changes, Activate is shown unless the operation state is 3.
     * Other devices get a disabled test button and none of the others.
     */
    private void updateButtonStates() {
        if(updater.isTwoChannel()) {
            ViewEnablingUtils.enable(onlineModeButton);

            if (updater.isChanged()) {
                cancelButton.setVisibility(View.VISIBLE);
                applyButton.setVisibility(View.VISIBLE);

                externalModeButton.setVisibility(View.GONE);
            } else {
                cancelButton.setVisibility(View.GONE);
                applyButton.setVisibility(View.GONE);


                if(updater.getOperationState() != 3) {
                    externalModeButton.setVisibility(View.VISIBLE);
                } else {
                    externalModeButton.setVisibility(View.GONE);
                }
            }
        } else {
            ViewEnablingUtils.disable(onlineModeButton);

            cancelButton.setVisibility(View.GONE);
            applyButton.setVisibility(View.GONE);

            externalModeButton.setVisibility(View.GONE);
        }
    }

    private void updateOperationState() {
        final String operationStateString = InfrastructureFormatter.describeOperation(getContext(), updater.getOperationState());
        operationStateText.setText(operationStateString);
    }

    /**
     * Null or blank text becomes "-", so empty table cells still show a value.
     */
    private String displayOrDash(String text) {
        return TextUtils2.isNullOrBlank(text) ? "-" : text;
    }

    /**
     * Host callbacks: a refresh after result code 2, editing by serial (also used when the entry
     * is invalid), and the connection test.
     */
    public interface OnInfrastructureViewFragmentListener {
        void onUpdateRequested();
        void onEditRequested(String id);
        void onTestConnectionRequested(String deviceId);
    }
}
