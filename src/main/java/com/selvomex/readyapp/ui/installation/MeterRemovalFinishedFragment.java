/*
 * Shows the last screen after a meter is prepared for removal and offers to continue with a meter
 * exchange. The exchange button appears only if the caller did not disable it through newInstance
 * and LoginManager reports meter exchange as enabled; otherwise it is hidden. Tapping it opens
 * MeterExchangeActivity for the configured unit and closes this activity. Done reports RESULT_OK
 * to the caller before closing.
 */
package com.selvomex.readyapp.ui.installation;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.selvomex.readyapp.App;
import com.selvomex.readyapp.R;
import com.selvomex.readyapp.ami.ParcelableSettings;
import com.selvomex.readyapp.security.LoginManager;
import com.selvomex.readyapp.ui.meterexchange.MeterExchangeActivity;
import com.selvomex.readyapp.cache.MeterRepository;

import javax.inject.Inject;

public class MeterRemovalFinishedFragment extends Fragment {

    @Inject
    MeterRepository meterRepository;

    /**
     * Injected in onCreate and consulted in onCreateView, so building the view depends on that
     * injection having run first.
     */
    @Inject
    LoginManager securityProvider;

    protected ParcelableSettings configuration;
    /**
     * When true, the exchange button stays hidden whatever LoginManager reports.
     */
    private boolean exchangeDisabled;

    public static MeterRemovalFinishedFragment newInstance(boolean disabledMeterExchange, ParcelableSettings configuration) {
        if (configuration == null) {
            throw new IllegalArgumentException("Missing configuration");
        }

        MeterRemovalFinishedFragment finishedFragment = new MeterRemovalFinishedFragment();

        Bundle args = new Bundle();
        args.putParcelable("configuration", configuration);
        args.putBoolean("DISABLE_METER_EXCHANGE", disabledMeterExchange);
        finishedFragment.setArguments(args);

        return finishedFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((App) requireContext().getApplicationContext()).getAppDatabase().inject(this);

        Bundle args = getArguments();

        if (args == null) {
            throw new IllegalStateException("Missing arguments");
        }

        // Defaults to false, so a missing flag leaves the exchange allowed, still subject to the
        // LoginManager check.
        exchangeDisabled = args.getBoolean("DISABLE_METER_EXCHANGE", false);

        // Unlike the flag, the configuration key is required.
        if (!args.containsKey("configuration")) {
            throw new IllegalStateException("Missing configuration");
        }

        configuration = args.getParcelable("configuration");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.fragment_install_meter_upload_finished, container, false);

        TextView finishedLabel = (TextView) layout.findViewById(R.id.finished_text_view);
        finishedLabel.setText(R.string.meter_is_ready_to_be_removed);

        Button primaryButton = (Button) layout.findViewById(R.id.primary_button);

        // Both conditions must hold. For example, flag false with exchange enabled shows the
        // button; flag true, or exchange disabled, hides it.
        if (!exchangeDisabled && securityProvider.isMeterExchangeEnabled()) {
            primaryButton.setText(getString(R.string.meter_exchange));
            primaryButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_btn_next_meter, 0, 0, 0);
            primaryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getActivity() != null) {
                        // The exchange activity is started before this one finishes. This path
                        // sets no result, unlike Done.
                        Intent intent = MeterExchangeActivity.createEditIntentForSerialWithReading(getActivity(), configuration.unit, true);
                        startActivity(intent);
                        getActivity().finish();
                    }
                }
            });
        } else {
            // GONE also removes the button from the layout, so it takes no space.
            primaryButton.setVisibility(View.GONE);
        }

        Button secondaryButton = (Button) layout.findViewById(R.id.secondary_button);
        secondaryButton.setText(getString(R.string.done));
        secondaryButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_btn_meter_installation_finished, 0, 0, 0);
        secondaryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null) {
                    // The result is set before finish so the calling activity receives RESULT_OK.
                    getActivity().setResult(Activity.RESULT_OK);
                    getActivity().finish();
                }
            }
        });

        return layout;
    }
}
