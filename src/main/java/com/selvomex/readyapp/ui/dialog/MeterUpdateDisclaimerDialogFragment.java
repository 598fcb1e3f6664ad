/*
 * Shows a disclaimer before a meter update check. Accepting can switch it off through the injected
 * PersistenceManager and then asks DeviceUpdateWizardActivity to start the update check;
 * cancelling only closes the dialog. Every dismissal is reported to DialogManager under
 * METER_UPDATE_DISCLAIMER. The settings field is injected in onCreate through the App, before any
 * button exists.
 */
package com.selvomex.readyapp.ui.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;

import androidx.fragment.app.DialogFragment;

import com.selvomex.readyapp.App;
import com.selvomex.readyapp.R;
import com.selvomex.readyapp.db.PersistenceManager;
import com.selvomex.readyapp.ui.deviceupdate.DeviceUpdateWizardActivity;

import javax.inject.Inject;

public class MeterUpdateDisclaimerDialogFragment extends DialogFragment {

    private Button acceptButton;
    private Button cancelButton;
    private CheckBox checkBox;

    /**
     * Package-private so that MeterUpdateDisclaimerDialogFragmentInjector can assign it; it is
     * filled by getAppDatabase().inject(this) in onCreate.
     */
    @Inject
    PersistenceManager settings;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((App) getActivity().getApplicationContext()).getAppDatabase().inject(this);
        setStyle(STYLE_NO_FRAME, R.style.DialogCustomTheme);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Runs after accept, after cancel and after any other dismissal, so DialogManager hears
        // about METER_UPDATE_DISCLAIMER in each case.
        DialogManager.dismiss(DialogManager.DialogType.METER_UPDATE_DISCLAIMER);
        super.onDismiss(dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_meter_update_disclaimer, container, false);

        // The maps_disclaimer ids are looked up in fragment_meter_update_disclaimer, so that
        // layout must declare them under these names or findViewById returns null.
        acceptButton = (Button)view.findViewById(R.id.maps_disclaimer_accept_btn);
        cancelButton = (Button) view.findViewById(R.id.maps_disclaimer_cancel_btn);
        checkBox=(CheckBox)view.findViewById(R.id.maps_disclaimer_checkbox);

        // The views must be bound before setupButtons attaches handlers that use them.
        setupButtons();

        return view;
    }

    private void setupButtons() {
        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An unchecked box writes nothing; a checked one stores false under
                // show_meter_update_disclaimer.
                if (checkBox.isChecked()) {
                    settings.setBoolean("show_meter_update_disclaimer", false);
                }

                // The next line casts getActivity() to DeviceUpdateWizardActivity; any other host throws
                // ClassCastException.
                MeterUpdateDisclaimerDialogFragment.this.dismiss();
                ((DeviceUpdateWizardActivity)getActivity()).startUpdateCheck(false);
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MeterUpdateDisclaimerDialogFragment.this.dismiss();
            }
        });
    }
}
