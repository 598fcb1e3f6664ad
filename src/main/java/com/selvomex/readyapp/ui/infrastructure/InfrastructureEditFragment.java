/*
 * Edits the address, postal code, city, note and coordinates of one infrastructure draft that it
 * loads from the provider by the id in its arguments. Text watchers mark blank address fields as
 * errors, and hasUnsavedChanges compares the field text with the draft. A save runs in steps:
 * validateBeforeSave, then an OK/Cancel dialog, then onOkClicked. onOkClicked copies the fields
 * into the draft and hands it to the store, and the store's callback onSaveComplete refreshes the
 * provider and closes the editor. As a NavigationGuard it lets the host activity's back handling
 * start the same validation, and closeEditor drops the draft so the next guard check lets the
 * activity leave.
 */
package com.selvomex.readyapp.ui.infrastructure;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.selvomex.readyapp.App;
import com.selvomex.readyapp.R;
import com.selvomex.readyapp.db.PersistenceManager;
import com.selvomex.readyapp.infrastructure.InfrastructureStore;
import com.selvomex.readyapp.ui.coordinates.CoordinatesFragment;
import com.selvomex.readyapp.ui.dialog.DialogManager;
import com.selvomex.readyapp.ui.dialog.OkCancelDialogFragment;
import com.selvomex.readyapp.ui.dialog.OkDialogFragment;
import com.selvomex.readyapp.utils.ui.SelvomexEditText;
import com.selvomex.readyapp.util.AndroidUtils;
import com.selvomex.readyapp.util.TextHelper;
import com.selvomex.readyapp.util.TextUtils2;
import com.selvomex.readyapp.cache.InfrastructureDraft;
import com.selvomex.readyapp.cache.InfrastructureProvider;

import app.util.AppLog;

import java.lang.ref.WeakReference;

public class InfrastructureEditFragment extends Fragment implements CoordinatesFragment.CoordinatesListener, InfrastructureStore.SaveCallback, NavigationGuard, OkCancelDialogFragment.OkCancelListener {
    /**
     * database, saver and repository are package-private so InfrastructureEditFragmentInjector can
     * assign them. They must be set before loadInfrastructure and onOkClicked use them.
     */
    PersistenceManager database;
    InfrastructureStore saver;
    InfrastructureProvider repository;
    private EditFragmentListener listener;
    private SelvomexEditText addressField;
    private SelvomexEditText postalCodeField;
    private SelvomexEditText cityField;
    private SelvomexEditText noteField;
    /**
     * The draft being edited. It is null when no draft was found or after closeEditor, which makes
     * canLeave return true and isFinishRequired return false.
     */
    private InfrastructureDraft infrastructure;
    private ProgressDialog progressDialog;

    private CoordinatesFragment coordinatesFragment;

    /**
     * Use this factory method to create a new instance of this fragment.
     */
    public static InfrastructureEditFragment newInstance(String deviceId) {
        InfrastructureEditFragment fragment = new InfrastructureEditFragment();
        Bundle args = new Bundle();
        // The id is read back in onCreateView both for display and for loading the draft.
        args.putString("extra_id", deviceId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCancelClicked() {
        AppLog.logDebug("InfrastructureEditFragment", "Aborting edit of infrastructure");
        // Cancel in the confirmation dialog leaves without copying the typed text into the draft,
        // but only when the draft is already valid. Otherwise the user stays and sees the
        // missing-address toast.
        if (infrastructure.isValid()) {
            closeEditor();
        } else {
            showMissingAddressToast();
        }
    }

    @Override
    public boolean isFinishRequired() {
        // True only for a loaded draft that is invalid. The activity then finishes instead of
        // popping back to the view fragment.
        return infrastructure != null && !infrastructure.isValid();
    }

    /**
     * Update the state of the text field. If {@code text} is blank, we set
     * the state to error. Otherwise, we clear the state.
     */
    private void updateFieldState(SelvomexEditText field, String text) {
        if (!TextUtils2.isNullOrBlank(text)) {
            field.setState(0);
        } else {
            field.setState(1);
        }
    }

    @Override
    public boolean canLeave() {
        // Returning false keeps the activity on this screen while validateBeforeSave shows either
        // a toast or the confirmation dialog.
        if (infrastructure == null) {
            return true;
        }

        if (hasUnsavedChanges()) {
            validateBeforeSave();
            return false;
        }

        return true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pending field text is moved into the draft object here, because the fields themselves
        // are not written to outState.
        copyFieldsToInfrastructure();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             final Bundle savedInstanceState) {
        ((App) getContext().getApplicationContext()).getAppDatabase().inject(this);

        View view = inflater.inflate(R.layout.fragment_infrastructure_edit, container, false);

        addressField = (SelvomexEditText) view.findViewById(R.id.editext_address);
        postalCodeField = (SelvomexEditText) view.findViewById(R.id.editext_postal_code);
        cityField = (SelvomexEditText) view.findViewById(R.id.editext_city);
        noteField = (SelvomexEditText) view.findViewById(R.id.note);

        TextView deviceId = view.findViewById(R.id.text_view_device_id);

        Bundle args = getArguments();
        // Shows "-" when the fragment was created without arguments.
        deviceId.setText((args != null) ? args.getString("extra_id") : "-");

        // Add the coordinates fragment
        coordinatesFragment = (CoordinatesFragment) getChildFragmentManager().findFragmentByTag("CoordinatesChildFragment");

        // Looking the child up by tag first keeps a recreated fragment from adding a second
        // coordinates child.
        if (coordinatesFragment == null) {
            coordinatesFragment = new CoordinatesFragment();

            FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
            fragmentTransaction.add(R.id.coordinate_frame, coordinatesFragment, "CoordinatesChildFragment");
            fragmentTransaction.commit();
        }


        Button editReady4GBridgeOkButton = (Button) view.findViewById(R.id.btn_edit_ready4gbridge_ok);
        editReady4GBridgeOkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (hasUnsavedChanges()) {

                    /*
                     * Are there unsaved changes to the text fields? If so,
                     * validate ->  show dialog -> save
                     */

                    validateBeforeSave();


                } else if (infrastructure != null && !infrastructure.isValid()) {

                    /*
                     * All changes has been saved, but there are still empty
                     * address fields, so remind the user to fill in the missing
                     * information.
                     */
                    showMissingAddressToast();

                } else {

                    /*
                     * All fields are filled in and ok, so just close the
                     * editor.
                     */
                    closeEditor();
                }
            }
        });

        view.requestFocus();

        // Call loadInfrastructure after coordinatesFragment has been initialized
        String id = (args != null) ? args.getString("extra_id") : null;
        loadInfrastructure(id);

        // A confirmation dialog can already exist only after recreation. It is pointed at this new
        // instance so its OK and Cancel reach onOkClicked and onCancelClicked.
        if (savedInstanceState != null && getFragmentManager() != null) {
            attachDialogListener(getFragmentManager());
        }

        return view;
    }

    /**
     * Only address, postal code and city are checked, in that order, and focus goes to the first
     * one in error state. The note may stay blank.
     */
    private void validateBeforeSave() {

        // Are any fields in error state? If so, tell user with a Toast
        if (addressField.hasErrorState()) {
            showMissingAddressToast();
            addressField.requestFocus();
        } else if (postalCodeField.hasErrorState()) {
            showMissingAddressToast();
            postalCodeField.requestFocus();
        } else if (cityField.hasErrorState()) {
            showMissingAddressToast();
            cityField.requestFocus();

        } else {

            // No fields are in error state so tell user to confirm changes
            showOkCancelDialog(
                    getString(R.string.data_changed),
                    getString(R.string.confirm_update_data));
        }
    }

    private boolean hasUnsavedChanges() {
        if (infrastructure != null) {
            // A change already recorded on the draft counts as unsaved even when every field
            // matches.
            if (infrastructure.isModified()) {
                return true;
            }
            // A null draft value counts as empty text, so an untouched empty field matches a draft
            // whose address is null.
            if (!addressField.getText().toString().equals(infrastructure.getAddress() == null ? "" : infrastructure.getAddress())) {
                return true;
            }
            if (!postalCodeField.getText().toString().equals(infrastructure.getPostalCode() == null ? "" : infrastructure.getPostalCode())) {
                return true;
            }
            if (!cityField.getText().toString().equals(infrastructure.getCity() == null ? "" : infrastructure.getCity())) {
                return true;
            }

            return !noteField.getText().toString().equals(infrastructure.getNote() == null ? "" : infrastructure.getNote());
        }

        return false;
    }

    private void showOkCancelDialog(String title, String message) {
        // Returns quietly when detached, so the OK/Cancel flow never starts.
        if (getActivity() == null) {
            AppLog.logVerbose("InfrastructureEditFragment", "Failed to show OkCancelDialog, activity was null");
            return;
        }

        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        // Remove existing dialog (if any)
        Fragment prev = fragmentManager.findFragmentByTag("editOkcanceldialogfragment_tag");
        if (prev != null) {
            fragmentTransaction.remove(prev);
        }
        fragmentTransaction.addToBackStack(null);

        // Create and show the dialog.
        OkCancelDialogFragment okCancelDialogFragment = new OkCancelDialogFragment();

        // This fragment is the listener, so the buttons call onOkClicked or onCancelClicked.
        okCancelDialogFragment.configure(this, title, message);
        okCancelDialogFragment.show(fragmentTransaction, "editOkcanceldialogfragment_tag");
    }

    @Override
    public void onOkClicked() {
        AppLog.logDebug("InfrastructureEditFragment", "Saving infrastructure changes");
        // The progress dialog stays until onSaveComplete dismisses it, whatever the save result.
        progressDialog = AndroidUtils.showProgressDialog(getContext(), R.string.saving, R.string.please_wait);

        copyFieldsToInfrastructure();

        // The store reports back through onSaveComplete on this fragment.
        saver.save(database, infrastructure.toInfrastructure(), this);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host must implement EditFragmentListener. Any other host fails at attach with a
            // ClassCastException that carries the host's description.
            listener = (EditFragmentListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnInfrastructureEditFragmentListener");
        }
    }

    private void setFieldText(SelvomexEditText textField, String infrastructureValue) {
        textField.setText(infrastructureValue);
        // Sets the initial error state directly, because the text watchers are attached only after
        // loading.
        updateFieldState(textField, infrastructureValue);
    }

    @Override
    public void onCoordinatesChanged(double latitude, double longitude) {

        AppLog.logInfo("InfrastructureEditFragment", "Received new coordinates");
        // Coordinates that arrive before a draft is loaded, or after closeEditor, are dropped.
        if (infrastructure == null) {
            return;
        }
        // Values are rounded with TextHelper.roundToMicro and stored on the draft as strings.
        infrastructure.setLatitude(String.valueOf(TextHelper.roundToMicro(latitude)));
        infrastructure.setLongitude(String.valueOf(TextHelper.roundToMicro(longitude)));
    }

    @Override
    public void onSaveComplete(boolean saveStatus) {
        AndroidUtils.dismissDialog(progressDialog);

        if (saveStatus) {
            // On success the provider is refreshed with the saved draft before the editor closes.
            repository.refreshInfrastructure(infrastructure);
            closeEditor();
        } else {
            // When detached no failure dialog is shown, and the editor stays open in both cases.
            if (getFragmentManager() != null) {
                DialogManager.showOkDialog(
                        getFragmentManager(),
                        getString(R.string.save_failed),
                        getString(R.string.error_unknown),
                        (OkDialogFragment.OkListener) null);
            }
        }
    }

    /**
     * Clears the draft's overrides and drops it before notifying. When the activity's goBack then
     * runs from onEditDismissed, canLeave returns true, isFinishRequired returns false, and the
     * back stack is popped.
     */
    private void closeEditor() {
        if (infrastructure != null) {
            infrastructure.clearOverrides();
        }
        infrastructure = null;
        listener.onEditDismissed();
    }

    private void attachTextWatchers() {
        addressField.addTextChangedListener(new FieldTextWatcher(addressField));
        postalCodeField.addTextChangedListener(new FieldTextWatcher(postalCodeField));
        cityField.addTextChangedListener(new FieldTextWatcher(cityField));

        // The note gets a watcher with a null field, so its text never changes any field state and
        // a blank note is never an error.
        noteField.addTextChangedListener(new FieldTextWatcher(null));
    }

    private void showMissingAddressToast() {
        Toast.makeText(getContext(), R.string.missing_address_information, Toast.LENGTH_LONG).show();
    }

    private void copyFieldsToInfrastructure() {
        // Writes all four fields, changed or not, but only when something differs from the draft.
        if (hasUnsavedChanges()) {
            infrastructure.setAddress(addressField.getText().toString());
            infrastructure.setPostalCode(postalCodeField.getText().toString());
            infrastructure.setCity(cityField.getText().toString());
            infrastructure.setNote(noteField.getText().toString());
        }
    }

    // Loads the infrastructure with the given id into the fields.

    private void loadInfrastructure(String id) {
        // When no draft is found, infrastructure stays null and the fields stay empty.
        // hasUnsavedChanges is then false, and the guard lets the activity leave.
        InfrastructureDraft currentInfrastructure = repository.findInfrastructure(id);

        if (currentInfrastructure != null) {
            infrastructure = currentInfrastructure;

            // Set field values
            setFieldText(addressField, currentInfrastructure.getAddress());
            setFieldText(postalCodeField, currentInfrastructure.getPostalCode());
            setFieldText(cityField, currentInfrastructure.getCity());

            coordinatesFragment.setCoordinates(currentInfrastructure.getLatitude(), currentInfrastructure.getLongitude());

            // The note is set without updateFieldState because it has no error state.
            noteField.setText(currentInfrastructure.getNote());

            // An invalid draft warns at once; its blank fields were already marked by
            // setFieldText.
            if (!infrastructure.isValid()) {
                showMissingAddressToast();
            }
        } else {
            AppLog.logVerbose("InfrastructureEditFragment", "Failed to load infrastructure device");
        }

        // We suppress the onTextChanged callback until everything is loaded, to avoid
        // firing it when loading up the Note and Address.

        attachTextWatchers();
    }

    private void attachDialogListener(FragmentManager fragmentManager) {
        Fragment dialogFragment = fragmentManager.findFragmentByTag(
                "editOkcanceldialogfragment_tag");

        if (dialogFragment instanceof OkCancelDialogFragment) {
            ((OkCancelDialogFragment)dialogFragment).configure((OkCancelDialogFragment.OkCancelListener)this);
        }
    }

    private class FieldTextWatcher implements TextWatcher {
        /**
         * A weak reference, so the watcher alone does not keep the field alive. When the reference
         * is null the watcher does nothing.
         */
        private final WeakReference<SelvomexEditText> textRef;

        FieldTextWatcher(SelvomexEditText field) {
            textRef = new WeakReference<>(field);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // No-op
        }

        @Override
        public void afterTextChanged(Editable s) {
            SelvomexEditText field = textRef.get();

            if (field != null) {
                updateFieldState(field, s.toString());
            }
        }
    }

    /**
     * Implemented by the host activity. It is called once the editor is done: after a successful
     * save, after a cancel on a valid draft, or after OK with no changes.
     */
    public interface EditFragmentListener {
        void onEditDismissed();
    }
}
