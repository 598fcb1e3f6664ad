/*
 * Shows one stored meter exchange read-only and drives what can follow from it: performing it,
 * saving it for later, editing, deleting and fetching its receipt. Dependencies are injected in
 * onCreate, and onViewCreated asks the injected presenter to load the exchange by id. The
 * presenter answers through the ExchangeCallback methods, chiefly onFlagsUpdated and onValidated,
 * which fill the views and then set the error text, buttons, menu and title from the exchange's
 * numeric state. Submitting and receipt download both run through TransferDataActivity, and
 * onActivityResult handles its result. A successful submit also moves group links, customer,
 * location and measure point from the old meter to the new one inside a single database savepoint.
 */
package com.selvomex.readyapp.ui.meterexchange;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.support.DatabaseConnection;
import com.selvomex.readyapp.App;
import com.selvomex.readyapp.R;
import com.selvomex.readyapp.db.PersistenceManager;
import com.selvomex.readyapp.db.UnitPreferences;
import com.selvomex.readyapp.db.model.GroupMeterRelation;
import com.selvomex.readyapp.db.model.Meter;
import com.selvomex.readyapp.db.model.MeterExchange;
import com.selvomex.readyapp.db.model.MeterOrderStatus;
import com.selvomex.readyapp.db.model.RegisterValue;
import com.selvomex.readyapp.meterexchange.MeterExchangeView;
import com.selvomex.readyapp.security.LoginManager;
import com.selvomex.readyapp.ui.HomeActivity;
import com.selvomex.readyapp.ui.dialog.DialogManager;
import com.selvomex.readyapp.ui.dialog.OkCancelDialogFragment;
import com.selvomex.readyapp.ui.meterexchange.gallery.ImageListAdapter;
import com.selvomex.readyapp.ui.meterexchange.gallery.ImageViewActivity;
import com.selvomex.readyapp.ui.synchronization.TransferDataActivity;
import com.selvomex.readyapp.util.RegisterFormatter;
import com.selvomex.readyapp.util.TextUtils2;
import com.selvomex.readyapp.util.UiUtils;
import com.selvomex.readyapp.analytics.AnalyticsManager;
import com.selvomex.readyapp.cache.CachedMeter;
import com.selvomex.readyapp.cache.MeterRepository;

import app.devices.MeterModel;
import app.util.AppLog;
import app.util.PermissionHelper;

import java.sql.SQLException;
import java.sql.Savepoint;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import javax.inject.Inject;

public class MeterExchangeViewFragment extends Fragment implements MeterExchangeView.ExchangeCallback {

    private static final String TAG = "MeterExchangeViewFragment";
    private static final String ARG_METER_EXCHANGE_ID = "meter_exchange_id";
    private static final String ARG_IS_NEW_CREATION = "new_creation";
    /**
     * Request codes for the storage permission request. onRequestPermissionsResult compares
     * against them to decide whether a grant should continue with fetching the receipt or with
     * opening it.
     */
    private static final int PERMISSIONS_REQUEST_FETCH_RECEIPT = 1;

    private static final int PERMISSIONS_REQUEST_DOWNLOAD = 2;

    /**
     * The injected fields are filled by the inject call in onCreate, so they are null before that.
     * The presenter must be set before onCreateView, which hands its gallery to the recycler view.
     */
    @Inject PersistenceManager databaseHelper;

    @Inject
    AnalyticsManager analyticsTracker;

    @Inject
    protected LoginManager securityManager;

    @Inject
    protected MeterRepository cachedMeters;

    @Inject
    MeterExchangeView presenter;
    /**
     * True when the fragment was opened as a new creation, and only then are flow-completion
     * analytics events logged. It is read from the arguments in onViewCreated and written to the
     * saved state, so it survives recreation.
     */
    private boolean isNewCreation = false;

    /**
     * The host activity must implement this, as enforced in onAttach. It receives the exchange id
     * after a submit transfer returns OK.
     */
    public interface OnViewFragmentListener {
        void onMeterExchangeSaved(int meterExchangeId);
    }

    private OnViewFragmentListener listener;
    /**
     * Holds a dialog only while the load dialog is showing. dismissLoadingDialog sets it back to
     * null, so a second dismiss does nothing.
     */
    private ProgressDialog loadingDialog;
    private TextView errorMessageView;
    private TextView meterExchangeDateView;
    private TextView customerNameView;
    private TextView customerIdView;
    private TextView addressView;
    private TextView cityView;
    private TextView coordinatesView;
    private TextView oldMeterSerialView;
    private TextView oldMeterTypeView;
    private TextView oldReadingsView;
    private TextView newMeterSerialView;
    private TextView newMeterTypeView;
    private TextView newReadingsView;
    private TextView reasonView;
    private TextView noteView;
    private TextView installerView;
    private Button performButton;
    private Button saveButton;
    /**
     * These menu items exist only after onCreateOptionsMenu has run. Until then
     * updateMenuVisibility returns early.
     */
    private MenuItem deleteMenuItem;
    private MenuItem editMenuItem;
    private LinearLayout oldTableLayout;
    private LinearLayout newTableLayout;
    private LinearLayout mainContentLayout;

    /**
     * Calls fetchReceipt only when requestStoragePermission returns true for request code 1. After
     * a grant, onRequestPermissionsResult runs this method again, so the permission check repeats
     * before fetching.
     */
    private void requestStorageAndFetchReceipt() {
        if (PermissionHelper.requestStoragePermission(this, PERMISSIONS_REQUEST_FETCH_RECEIPT)) {
            presenter.fetchReceipt();
        }
    }

    /**
     * Same pattern as the fetch, but with request code 2 and openReceipt. It is reached after a
     * receipt transfer returns OK, or after the storage grant for that request.
     */
    private void requestStorageAndDownload() {
        if (PermissionHelper.requestStoragePermission(this, PERMISSIONS_REQUEST_DOWNLOAD)) {
                presenter.openReceipt();
        }
    }

    /**
     * Builds the completed-exchange event from the loaded exchange. The reason and photo count are
     * always included; the old and new meter types are added by enum name only when the helper
     * resolves them. Nothing is logged when no exchange is loaded.
     */
    private void trackExchangeCompleted() {
        MeterExchange meterExchange = presenter.getExchange();
        if(meterExchange != null) {
            HashMap<String, String> data = new HashMap<>();
            data.put("Reason", meterExchange.reason);
            data.put("Image count", String.valueOf(presenter.getPhotoCount()));
            MeterModel oldMeterModelType = com.selvomex.readyapp.meterexchange.MeterExchangeHelper.getOldMeterDeviceType(meterExchange);
            if(oldMeterModelType != null) {
                data.put("Old meter type", oldMeterModelType.name());
            }
            MeterModel newMeterModelType = com.selvomex.readyapp.meterexchange.MeterExchangeHelper.getNewMeterDeviceType(meterExchange);
            if(newMeterModelType != null) {
                data.put("New meter type", newMeterModelType.name());
            }
            analyticsTracker.logEvent("Meter Exchange Completed", data);
        }
    }

    private void trackPdfDownload() {
        analyticsTracker.logEvent("Meter Exchange PDF download");
    }

    /** Sets button visibility based on the state of the loaded meter exchange (if any) */
    private void updateButtonVisibility() {
        // Returns without changes until onCreateView has found both buttons and an exchange is
        // loaded.
        if(saveButton == null || performButton == null) return;
        if (presenter == null || presenter.getExchange() == null) return;

        // States not listed here, such as 5, leave the buttons as they were. In state 4 the save
        // button's text changes to lead back to the menu, and the perform button's text changes to
        // the receipt download. This matches the state-4 branches of the click handlers in
        // onCreateView.
        switch (presenter.getExchange().state) {
            case 1:
                saveButton.setVisibility(View.VISIBLE);
                performButton.setVisibility(View.GONE);
                break;
            case 4:
                saveButton.setText(R.string.to_menu);
                saveButton.setVisibility(View.VISIBLE);
                performButton.setText(R.string.download_receipt);
                break;
            case 2:
                saveButton.setVisibility(View.GONE);
                performButton.setVisibility(View.VISIBLE);
                break;
            case 3:
                saveButton.setVisibility(View.VISIBLE);
                performButton.setVisibility(View.VISIBLE);
                break;
            case 0:
                saveButton.setVisibility(View.VISIBLE);
                performButton.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Called both from onCreateOptionsMenu and from the presenter callbacks, because the menu and
     * the loaded exchange can become available in either order. Whichever arrives second applies
     * the visibility.
     */
    private void updateMenuVisibility() {
        if(editMenuItem == null || deleteMenuItem == null) return;
        if (presenter == null || presenter.getExchange() == null) return;

        // Edit is shown in states 0, 1 and 3 and hidden in 2, 4 and 5. Delete is shown in every
        // listed state except 4. Any other state leaves both items unchanged.
        switch (presenter.getExchange().state) {
            case 1:
                editMenuItem.setVisible(true);
                deleteMenuItem.setVisible(true);
                break;
            case 2:
                editMenuItem.setVisible(false);
                deleteMenuItem.setVisible(true);
                break;
            case 0:
                editMenuItem.setVisible(true);
                deleteMenuItem.setVisible(true);
                break;
            case 5:
                editMenuItem.setVisible(false);
                deleteMenuItem.setVisible(true);
                break;
            case 4:
                editMenuItem.setVisible(false);
                deleteMenuItem.setVisible(false);
                break;
            case 3:
                editMenuItem.setVisible(true);
                deleteMenuItem.setVisible(true);
                break;
        }
    }

    private void updateTitle() {
        if (presenter == null || presenter.getExchange() == null) return;

        // State 4 gets the receipt title and states 0 to 3 get the exchange title. Any other state
        // keeps whatever title the activity already has.
        switch (presenter.getExchange().state) {
            case 4:
                getActivity().setTitle(R.string.title_activity_receipt);
                break;
            case 0:
            case 1:
            case 2:
            case 3:
                getActivity().setTitle(R.string.title_activity_meter_exchange);
                break;
        }
    }

    /**
     * Cancelling the dialog closes the host activity instead of leaving the view with its main
     * content still hidden. The dialog is returned so onViewCreated can pass it to the presenter's
     * loadExchange, and onFlagsUpdated later dismisses it.
     */
    private ProgressDialog showLoadingDialog() {
        loadingDialog = new ProgressDialog(getActivity());
        loadingDialog.setTitle(R.string.loading_meter_exchange);
        loadingDialog.setMessage(getString(R.string.please_wait));
        loadingDialog.setCancelable(true);
        loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Just close the view.
                getActivity().finish();
            }
        });
        loadingDialog.setIndeterminate(true);
        loadingDialog.show();
        return loadingDialog;
    }

    private void dismissLoadingDialog() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    /**
     * Fills the text views from the loaded exchange, showing "-" for blank customer fields, the
     * old serial and unresolved meter types. It then rebuilds both reading tables. The main
     * content, hidden in onCreateView, is made visible only here, so the screen stays empty until
     * a load succeeds. The new serial comes from the presenter rather than from a field of the
     * exchange.
     */
    private void populateFields() {
        MeterExchange meterExchange = presenter.getExchange();
        if (meterExchange == null) return;

        final String noInformationAvaliable = "-";
        if (mainContentLayout != null)
            mainContentLayout.setVisibility(View.VISIBLE);
        // Customer data
        customerNameView.setText(TextUtils2.isNullOrBlank(meterExchange.customerName) ? noInformationAvaliable : meterExchange.customerName);
        customerIdView.setText(TextUtils2.isNullOrBlank(meterExchange.customerNumber) ? noInformationAvaliable : meterExchange.customerNumber);
        addressView.setText(TextUtils2.isNullOrBlank(meterExchange.address) ? noInformationAvaliable : meterExchange.address);
        cityView.setText(TextUtils2.isNullOrBlank(meterExchange.city) ? noInformationAvaliable : meterExchange.city);
        coordinatesView.setText(com.selvomex.readyapp.meterexchange.MeterExchangeHelper.formatLocation(presenter.getExchange(),getString(R.string.no_coordinates_update)));

        // Old meter data
        oldMeterSerialView.setText(TextUtils2.isNullOrBlank(meterExchange.oldMeterSerialNumber) ? noInformationAvaliable : meterExchange.oldMeterSerialNumber);
        String oldMeterType = com.selvomex.readyapp.meterexchange.MeterExchangeHelper.getOldMeterType(meterExchange);
        if (oldMeterType != null) {
            oldMeterTypeView.setText(oldMeterType);
        } else {
            oldMeterTypeView.setText(noInformationAvaliable);
        }

        // New meter data
        newMeterSerialView.setText(presenter.getSerialNumber());
        String newMeterType = com.selvomex.readyapp.meterexchange.MeterExchangeHelper.getNewMeterType(meterExchange);
        if (newMeterType != null) {
            newMeterTypeView.setText(newMeterType);
        } else {
            newMeterTypeView.setText(noInformationAvaliable);
        }

        // Meter exchange
        meterExchangeDateView.setText(presenter.getExchangeDate());

        // getReasonLabel returns null when the stored reason matches no known value. Note and
        // technician are shown as stored, without the "-" placeholder.
        reasonView.setText(getReasonLabel(meterExchange.reason));
        noteView.setText(meterExchange.note);
        installerView.setText(meterExchange.technician);

        // Dynamic tables
        populateMeterReadings(oldTableLayout);
        populateMeterReadings(newTableLayout);
    }

    /**
     * Maps a stored reason value to its display label by position in two parallel arrays from the
     * helper. The loop never stops early, so if several values match, the last one wins; no match
     * gives null. For example, values {"a","b"} with labels {"A","B"} and input "b" give "B".
     */
    private String getReasonLabel(String reasonValue) {
        String[] reasonLabels = MeterExchangeHelper.getReasons(getContext(), databaseHelper);
        String[] reasonValues = MeterExchangeHelper.getReasonValues(getContext(), databaseHelper);

        // The loop runs over the label count and reads reasonValues at the same index, so it
        // relies on reasonValues being at least as long as reasonLabels. A mismatch is only
        // logged.
        if(reasonLabels.length != reasonValues.length) {
            AppLog.logVerbose(TAG, "Reasons and reasons values are not same length");
        }

        String result = null;
        int numberOfItems = reasonLabels.length;
        for(int i = 0; i<numberOfItems; i++) {
            String value = reasonValues[i];
            if(value.equals(reasonValue)) {
                String label = reasonLabels[i];
                result = label;
            }
        }
        return result;
    }

    private void trackButtonClick(String performExchangeOrSave) {
        HashMap<String, String> data = new HashMap<>();
        data.put("Meter Exchange Button", performExchangeOrSave);
        analyticsTracker.logEvent("Meter Exchange Click", data);
    }

    private void trackFailure(String errorMessage) {
        HashMap<String, String> data = new HashMap<>();
        data.put("Meter Exchange Error", errorMessage);
        analyticsTracker.logEvent("Meter Exchange Failed", data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ((App) getContext().getApplicationContext()).getAppDatabase().inject(this);
        setHasOptionsMenu(true);
    }

    @Override
    public void onSaved(boolean success) {
        // Closes the host activity whether or not the save succeeded; the success flag is not
        // inspected.
        getActivity().finish();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only the new-creation flag is saved. onViewCreated reads it back from here only when the
        // fragment has no arguments.
        outState.putBoolean(ARG_IS_NEW_CREATION, isNewCreation);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onReceiptDownloadRequired(String syncId) {
        // Starts a data transfer under result code 1002. When it returns OK, onActivityResult
        // opens the receipt behind the storage permission check.
        Intent intent = new Intent(getActivity(), TransferDataActivity.class);
        intent.putExtra("requestCode", 4);
        startActivityForResult(intent, 1002);
    }
    @Override
    public void onExchangeNotFound() {
        AppLog.logDebug(TAG, "Closing MeterExchangeView due to no meter exchange could be loaded");
        getActivity().finish();
    }

    @Override
    public void onPhotoAdded() {
        // Adapter notifications are posted to the UI thread, as RecyclerView requires. With 3
        // items this reports an insert at index 1 and a change at index 2. With 1 item it reports
        // an insert at 0 followed by a full refresh, and with none only a full refresh.
        getActivity().runOnUiThread(() -> {
            ImageListAdapter gallery = presenter.getGallery();
            if(gallery.getItemCount() > 1) {
                gallery.notifyItemInserted(gallery.getItemCount() - 2);
                gallery.notifyItemChanged(gallery.getItemCount() - 1);
            } else if(gallery.getItemCount() > 0) {
                gallery.notifyItemInserted(gallery.getItemCount() - 1);
                gallery.notifyDataSetChanged();
            } else {
                gallery.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        if (presenter != null) {
            // The presenter's listener is this fragment only between onResume and onPause; it is
            // cleared here and set again in onResume.
            presenter.setListener(null);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (presenter != null) {
            presenter.setListener(this);
            // Each resume takes the gallery out of edit mode and redraws all of its items.
            presenter.getGallery().setEditMode(false);
            presenter.getGallery().notifyDataSetChanged();
        }
    }

    @Override
    public void onDismissed() {
        getActivity().finish();
    }

    private void trackFlowCompletion(String requestState) {
        HashMap<String, String> data = new HashMap<>();
        data.put("Meter Exchange flow completion", requestState);
        analyticsTracker.logEvent("Meter Exchange Flow", data);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        FragmentActivity activity = getActivity();
        try {
            // Requires the host activity to implement OnViewFragmentListener; otherwise attaching
            // fails with a ClassCastException that names the activity. The cast uses getActivity()
            // rather than the context argument.
            listener = (OnViewFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnViewFragmentListener");
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Edit opens the edit screen for the current exchange id. Delete asks for confirmation
        // first and deletes only from onOkClicked. Both log the click, and both log a
        // flow-completion event when this is a new creation.
        switch (item.getItemId()) {
            case R.id.menu_edit:
                if(isNewCreation) {
                    trackFlowCompletion("Edited");
                }
                trackButtonClick("Edit");
                startActivity(MeterExchangeActivity.createEditIntentForId(getActivity(), presenter.getExchangeId()));
                return true;
            case R.id.menu_delete:
                DialogManager.showOkCancelDialog(
                        getParentFragmentManager(),
                        getString(R.string.delete),
                        getString(R.string.delete_meter_exchange_question),
                        new OkCancelDialogFragment.OkCancelListener() {
                            @Override
                            public void onOkClicked() {
                                if(isNewCreation) {
                                    trackFlowCompletion("Deleted");
                                }
                                trackButtonClick("Delete");
                                presenter.deleteExchange();
                            }

                            @Override
                            public void onCancelClicked() {
                                // Nothing to do here!
                            }
                        });
                return true;
        }
        // Items not handled above go to the default handling.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSubmitted() {
        // Called after the presenter submits. A transfer with request code 3 is started under
        // result code 1001, and its outcome is handled in onActivityResult.
        Intent intent = new Intent(getActivity(), TransferDataActivity.class);
        intent.putExtra("requestCode", 3);
        startActivityForResult(intent, 1001);
    }

    @Override
    public void onCancelled() {
        // Counted as save for later only for new creations; nothing else happens here.
        if(isNewCreation) {
            trackFlowCompletion("Save for later");
        }
    }

    private void showValidationErrors(MeterExchangeView.ReadinessFlags readiness) {
        if (presenter == null || presenter.getExchange() == null) return;
        // The top message depends only on the exchange state. It is hidden in states 0 and 4,
        // shows its own message in states 1, 2 and 3, and is left unchanged in any other state.
        switch (presenter.getExchange().state) {
            case 0:
                errorMessageView.setVisibility(View.GONE);
                break;
            case 4:
                errorMessageView.setVisibility(View.GONE);
                break;
            case 2:
                errorMessageView.setText(R.string.meter_exchange_sync_failed_message);
                errorMessageView.setVisibility(View.VISIBLE);
                break;
            case 3:
                errorMessageView.setText(R.string.meter_exchange_server_rejected_message);
                errorMessageView.setVisibility(View.VISIBLE);
                break;
            case 1:
                errorMessageView.setText(R.string.meter_exchange_invalid_message);
                errorMessageView.setVisibility(View.VISIBLE);
                break;
        }
        // Field errors come from the readiness flags. A null flag leaves that field untouched, so
        // only the checks the presenter reported are applied.
        if (readiness != null) {
            if (readiness.oldReadingsValid != null)
                MeterExchangeHelper.setFieldError(oldReadingsView, readiness.oldReadingsValid, getString(R.string.meter_exchange_error_missing_readings));
            if (readiness.reasonValid != null)
                MeterExchangeHelper.setFieldError(reasonView, readiness.reasonValid, getString(R.string.meter_exchange_error_missing_reason));
            if (readiness.newMeterValid != null)
                MeterExchangeHelper.setFieldError(newMeterSerialView, readiness.newMeterValid, getString(R.string.meter_exchange_error_missing_new_meter));
            if (readiness.newReadingsValid != null)
                MeterExchangeHelper.setFieldError(newReadingsView, readiness.newReadingsValid, getString(R.string.meter_exchange_error_missing_readings));
            // The note and installer messages are format strings filled with the maximum lengths
            // from integer resources, using the default locale.
            if (readiness.noteValid != null)
                MeterExchangeHelper.setFieldError(noteView, readiness.noteValid, String.format(Locale.getDefault(), getString(R.string.meter_exchange_error_note), getResources().getInteger(R.integer.maximum_note_length)));
            if (readiness.technicianValid != null)
                MeterExchangeHelper.setFieldError(installerView, readiness.technicianValid, String.format(Locale.getDefault(), getString(R.string.meter_exchange_error_installer), getResources().getInteger(R.integer.maximum_technician_length)));
        }
    }

    /**
     * Both values are read back in onViewCreated. An id below 0 makes the fragment load nothing.
     */
    public static Fragment newInstance(int meterExchangeId, boolean isNewCreation) {
        Fragment fragment = new MeterExchangeViewFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_METER_EXCHANGE_ID, meterExchangeId);
        args.putBoolean(ARG_IS_NEW_CREATION, isNewCreation);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onFlagsUpdated(MeterExchangeView.ReadinessFlags readiness) {
        // Runs after a load. The loading dialog is closed first, then fields, errors, buttons,
        // menu and title are updated in turn. onValidated repeats these steps without touching the
        // dialog.
        dismissLoadingDialog();
        populateFields();
        showValidationErrors(readiness);
        updateButtonVisibility();
        updateMenuVisibility();
        updateTitle();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Looks up each view once and stores it in the fields the update methods rely on. The
        // recycler view is wired to the presenter's gallery here, so injection in onCreate must
        // already have run.
        View baseLayout = inflater.inflate(R.layout.fragment_meter_exchange_view, container, false);
        errorMessageView = baseLayout.findViewById(R.id.error_message);

        meterExchangeDateView = baseLayout.findViewById(R.id.meter_exchange_date);
        customerNameView = baseLayout.findViewById(R.id.customer_name_txt);
        customerIdView = baseLayout.findViewById(R.id.customer_id_txt);
        addressView = baseLayout.findViewById(R.id.address);
        cityView = baseLayout.findViewById(R.id.city);
        coordinatesView = baseLayout.findViewById(R.id.coordinates);

        oldMeterSerialView = baseLayout.findViewById(R.id.old_meter_serial_number);
        oldMeterTypeView = baseLayout.findViewById(R.id.old_meter_type);
        newMeterSerialView = baseLayout.findViewById(R.id.new_meter_serial_number);
        newMeterTypeView = baseLayout.findViewById(R.id.new_meter_type);

        reasonView = baseLayout.findViewById(R.id.reason);
        noteView = baseLayout.findViewById(R.id.note);
        installerView = baseLayout.findViewById(R.id.installer);

        newReadingsView = baseLayout.findViewById(R.id.readings_new);
        oldReadingsView = baseLayout.findViewById(R.id.readings_old);

        // Tables for the register readings of the old and the new meter
        oldTableLayout = baseLayout.findViewById(R.id.tableDataOld);
        newTableLayout = baseLayout.findViewById(R.id.tableDataNew);

        mainContentLayout = baseLayout.findViewById(R.id.main_content);
        if (mainContentLayout != null)
            mainContentLayout.setVisibility(View.GONE);
        setupRecyclerView(baseLayout, R.id.image_recycler_view);
        performButton = baseLayout.findViewById(R.id.btn_perform_meter_exchange);
        performButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In state 4 this button fetches the receipt, subject to storage permission. In
                // every other state it submits the exchange through the presenter, and the result
                // arrives in onSubmitted.
                if (presenter.getExchange().state == 4) {
                    trackButtonClick("Get receipt");
                        requestStorageAndFetchReceipt();
                } else {
                    if(isNewCreation) {
                        trackFlowCompletion("Perform exchange");
                    }
                    trackButtonClick("Perform");
                    presenter.submit();
                }
            }
        });

        saveButton = baseLayout.findViewById(R.id.btn_save_meter_exchange);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MeterExchange meterExchange = presenter.getExchange();
                // In state 4 this returns to the home screen with a new, cleared task, so the
                // current back stack is dropped. Otherwise it counts as save for later and just
                // closes the activity.
                if (meterExchange != null && meterExchange.state == 4) {
                    Intent mainIntent = new Intent(getActivity(), HomeActivity.class);
                    mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(mainIntent);
                } else {
                    if(isNewCreation) {
                        trackFlowCompletion("Save for later");
                    }
                    trackButtonClick("Save");
                    getActivity().finish();
                }
            }
        });
        return baseLayout;
    }


    @Override
    public void onViewImageRequested(String imageSyncId) {
        startActivity(ImageViewActivity.createIntent(getContext(), imageSyncId));
    }

    @Override
    public void onValidated(MeterExchangeView.ReadinessFlags readiness) {
        populateFields();
        showValidationErrors(readiness);
        updateButtonVisibility();
        updateMenuVisibility();
        updateTitle();
    }

    @Override
    public void onAddImageRequested() {
    }

    @Override
    public void onDeleteImageRequested(String imageSyncId) {
    }

    @Override
    public void onStepChanged(int step, int total) {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // On a grant, the matching request method runs again, which re-checks the permission
        // before fetching or opening the receipt. A denial or an unknown request code does
        // nothing.
        boolean granted = PermissionHelper.isGranted(requestCode, grantResults, requestCode);
        if(granted) {
            if(requestCode == PERMISSIONS_REQUEST_FETCH_RECEIPT){
                requestStorageAndFetchReceipt();
            } else if(requestCode == PERMISSIONS_REQUEST_DOWNLOAD){
                requestStorageAndDownload();
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The item references are stored before updateMenuVisibility runs, so its null guard
        // passes once both items exist.
        inflater.inflate(R.menu.fragment_meter_exchange_view, menu);
        deleteMenuItem = menu.findItem(R.id.menu_delete);
        editMenuItem = menu.findItem(R.id.menu_edit);
        updateMenuVisibility();
    }

    /**
     * Sets up a horizontal, fixed-size list whose adapter is the presenter's gallery. onPhotoAdded
     * and onResume notify that same adapter.
     */
    private void setupRecyclerView(View root, int resourceId) {
        RecyclerView recyclerView = root.findViewById(resourceId);
        // use a linear layout manager
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), RecyclerView.HORIZONTAL, false);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(layoutManager);

        // Adapter for displaying meter exchange images in recycler view
        ImageListAdapter adapter = presenter.getGallery();
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle arguments = getArguments();
        if (arguments != null) {
            // The id defaults to -2 when it is absent, and only ids of 0 or more start a load. For
            // those, the loading dialog is created and handed to the presenter.
            int id = arguments.getInt(ARG_METER_EXCHANGE_ID, -2);

            if (id > -1) {
                presenter.loadExchange(id, showLoadingDialog());
            }
            // The arguments take precedence; the saved state is consulted only when the fragment
            // has no arguments.
            isNewCreation = arguments.getBoolean(ARG_IS_NEW_CREATION, false);
        } else if (savedInstanceState != null) {
            isNewCreation = savedInstanceState.getBoolean(ARG_IS_NEW_CREATION, false);
        }
    }

    /**
     * Any table other than oldTableLayout is treated as the new meter's table. When a local
     * reading has register values, each supported register becomes a label and value row.
     * Otherwise one row says either that no readings were found or that they were already synced
     * at the stored read time. If every register is unsupported, the table stays empty with no
     * message row.
     */
    private void populateMeterReadings(LinearLayout table) {
        MeterExchange meterExchange = presenter.getExchange();
        if (meterExchange == null) return;

        Date readTime = null;
        ForeignCollection<RegisterValue> registerValues = null;

        // Without a local reading only the read time of the already synced reading is known
        if (table == oldTableLayout) {
            MeterOrderStatus meterReading = meterExchange.oldMeterReading;
            if (meterReading != null) {
                registerValues = meterReading.registerValues;
            } else if (meterExchange.oldMeterReadTime != null) {
                AppLog.logInfo(TAG, "MeterOrderStatus for old meter already synced to server");
                readTime = meterExchange.oldMeterReadTime;
            }
        } else {
            MeterOrderStatus meterReading = meterExchange.newMeterReading;
            if (meterReading != null) {
                registerValues = meterReading.registerValues;
            } else if (meterExchange.newMeterReadTime != null) {
                AppLog.logInfo(TAG, "MeterOrderStatus for new meter already synced to server");
                readTime = meterExchange.newMeterReadTime;
            }
        }

        // Clearing first means that repeated presenter callbacks rebuild the table rather than
        // append duplicate rows.
        table.removeAllViews();
        if (registerValues != null && registerValues.size() != 0) {
            // Registers are formatted using unit preferences from the database, and only
            // sortedData.currentValues are shown.
            RegisterFormatter.SortedRegisters sortedData = new RegisterFormatter.SortedRegisters(new UnitPreferences(databaseHelper, true), registerValues);

            table.removeAllViews();
            for (RegisterFormatter.FormattedRegister oneReg : sortedData.currentValues) {
                String firstColumn = oneReg.descriptor.label;
                String secondColumn = oneReg.text;

                if (MeterExchangeHelper.isSupported(oneReg.descriptor.code)) {
                    View row = UiUtils.createTableRow(getContext(), firstColumn, secondColumn);
                    table.addView(row);
                }
            }

        } else {
            View row;
            if(readTime == null) {
                row = UiUtils.createTableRow(getContext(), getString(R.string.readings_not_found));
            } else {
               // readTime is passed as the format argument of the synced-readings string, using
               // the default locale.
               String syncedTimeMessage = String.format(Locale.getDefault(), getString(R.string.readings_already_synced), readTime);
               row = UiUtils.createTableRow(getContext(), syncedTimeMessage);
            }

            table.addView(row);
        }
    }

    /**
     * Moves the old meter's place to the new meter. Every group relation pointing at the old meter
     * id is repointed to the new one. The new meter takes over the customer, location id and
     * measure point id, and the old meter loses its measure point id. Nothing changes unless both
     * cached sites are set, and any SQLException propagates so the caller can roll back. Example:
     * old id 12, new id 34 and three linked groups log "Exchanged meterId 12 to 34 in 3 groups".
     */
    private void saveMeterExchangeChanges(MeterExchange exchange) throws SQLException {
        Meter oldMeter = null;
        Meter newMeter = null;
        CachedMeter oldCachedMeter = exchange.oldSite;
        CachedMeter newCachedMeter = exchange.newSite;

        // Update all groups that is associated with the old meter
        if (oldCachedMeter != null && newCachedMeter != null) {
            UpdateBuilder<GroupMeterRelation, Integer> groupRelationUpdater = databaseHelper.getTypedDao(GroupMeterRelation.class).updateBuilder();
            // Issues a single update that sets meter_id to the new id on every relation row whose
            // meter_id equals the old id.
            groupRelationUpdater.updateColumnValue("meter_id", newCachedMeter.meterId)
                    .where()
                    .eq("meter_id", oldCachedMeter.meterId);
            int groupUpdateCount = groupRelationUpdater.update();
            AppLog.logDebug(TAG, String.format(Locale.getDefault(), "Exchanged meterId %d to %d in %d groups", oldCachedMeter.meterId, newCachedMeter.meterId, groupUpdateCount));
        }

        // Modify actual meter related info
        if (oldCachedMeter != null && newCachedMeter != null) {
            oldMeter = databaseHelper.getTypedDao(Meter.class).queryForId(oldCachedMeter.meterId);
            // Meters are decrypted after loading, before their fields are copied and written back.
            databaseHelper.decryptFields(oldMeter);
        }

        // oldMeter is non-null only when both sites were set and the query found the row.
        if (oldMeter != null && newCachedMeter != null) {
            newMeter = databaseHelper.getTypedDao(Meter.class).queryForId(newCachedMeter.meterId);
            databaseHelper.decryptFields(newMeter);

            // Replace customer
            newMeter.customer = oldMeter.customer;
            // Update location id
            newMeter.locationId = oldMeter.locationId;
            // Update measure point id
            newMeter.measurePointId = oldMeter.measurePointId;
            databaseHelper.getDao(Meter.class).update(newMeter);
            AppLog.logDebug(TAG, "Updated new meter with information from old meter.");
        }

        // Remove measure point id from old meter
        if (oldMeter != null) {
            // Runs after the new meter has copied the measure point id, so the value is moved
            // rather than lost.
            oldMeter.measurePointId = null;
            databaseHelper.getDao(Meter.class).update(oldMeter);
            AppLog.logDebug(TAG, String.format(Locale.getDefault(), "Removed measure point id from old meter: %s", oldMeter.getSyncId()));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 1001 is the result of the submit transfer started in onSubmitted. 1002 is the transfer
        // started in onReceiptDownloadRequired.
        if (requestCode == 1001) {
            // On OK, completion is logged and the meter data are changed inside a savepoint. The
            // listener is notified afterwards whether or not those changes succeeded.
            if (resultCode == Activity.RESULT_OK) {
                AppLog.logInfo(TAG, "Data transfer Ok!");
                trackExchangeCompleted();

                DatabaseConnection connection = null;
                Savepoint savePoint = null;

                try {
                    // One read-write connection carries the savepoint, the commit and the
                    // rollback. The finally block releases it even when a step fails.
                    connection = databaseHelper.getHelper().getConnectionSource().getReadWriteConnection(null);
                    savePoint = connection.setSavePoint("modifyInfoRelatedToMeterExchange");
                    try {
                        saveMeterExchangeChanges(presenter.getExchange());
                        connection.commit(savePoint);
                        // The meter cache is reset only after a successful commit.
                        cachedMeters.reset();
                    } catch (SQLException e) {
                        // A failure undoes the group, new-meter and old-meter changes together, so
                        // all three stay consistent with each other.
                        connection.rollback(savePoint);
                        AppLog.logError(TAG, "Failed to modify related data", e);
                    }
                } catch (SQLException e) {
                    AppLog.logError(TAG, "Database restore point failed", e);
                } finally {
                    if (connection != null) {
                        try {
                            databaseHelper.getHelper().getConnectionSource().releaseConnection(connection);
                        } catch (SQLException e) {
                            AppLog.logError(TAG, "Failed to release connection", e);
                        }
                    }
                }

                if (listener != null) {
                    listener.onMeterExchangeSaved(presenter.getExchangeId());
                }

            } else {
                // Without result data, a fixed message is used. With data, the message is the
                // "ErrorMessage" extra, which is null if the transfer did not set it. The message
                // is logged to analytics and handed to the presenter.
                String message = (data != null) ? data.getStringExtra("ErrorMessage") : "Transfer meter exchange failed, and did not return a reason.";
                trackFailure(message);
                presenter.handleSyncError(message);
                }
        } else if (requestCode == 1002) {
            if (resultCode == Activity.RESULT_OK) {
                // After the receipt transfer returns OK, the receipt is opened behind the same
                // storage check used for request code 2.
                trackPdfDownload();
                requestStorageAndDownload();
            }
        } else {
            // Request codes other than 1001 and 1002 go to the default handling.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
