/*
 * Lets the user pick a frequency licence for an AMI configuration and confirm it. Each stored
 * licence row is decoded through signedDataExtractor, and only decoded, valid licences become
 * spinner entries. Choosing one copies its name, row id and uplink and downlink frequencies into
 * the shared configuration object. The OK button passes that object to the listener only once both
 * label and description are set. signedDataExtractor has to be in place before onCreateView builds
 * the frequency spinner.
 */
package com.selvomex.readyapp.ui.installation;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import app.util.AppLog;
import f.b.b.signing.SignedDataExtractor;

import com.j256.ormlite.dao.Dao;
import com.selvomex.readyapp.App;
import com.selvomex.readyapp.R;
import com.selvomex.readyapp.ami.AmiAmrUtil;
import com.selvomex.readyapp.ami.AmiFrequencyLicense;
import com.selvomex.readyapp.ami.ParcelableSettings;
import com.selvomex.readyapp.db.model.FrequencyLicense;
import com.selvomex.readyapp.db.model.OrderCommandOption;
import com.selvomex.readyapp.utils.ui.NothingSelectedSpinnerAdapter;
import com.selvomex.readyapp.utils.ui.SpinnerItem;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class AmiSelectConfigurationFragment extends ConfigurationSelectFragment
{
    /**
     * Must be set before populateFrequencySpinner runs, because every licence row is decoded with
     * it.
     */
    SignedDataExtractor signedDataExtractor;
    /**
     * Pairs the database row with its decoded licence, so a selection can supply both the row id
     * and the frequencies.
     */
    private static class FrequencyChoice
    {
        public FrequencyChoice(FrequencyLicense lic, AmiFrequencyLicense conf)
        {
            license = lic;
            configuration = conf;
        }
        public FrequencyLicense license;
        public AmiFrequencyLicense configuration;
    }

    /**
     * Factory method; the returned fragment is a SelectAmiConfigurationFragment.
     * @param options List of options filter the type by.
     */
    public static AmiSelectConfigurationFragment newInstance(ArrayList<OrderCommandOption> options, ParcelableSettings configuration)
    {
        SelectAmiConfigurationFragment fragment = new SelectAmiConfigurationFragment();
        Bundle args = new Bundle();
        // The options list is stored as Serializable, which is why this takes an ArrayList rather
        // than any List.
        args.putSerializable("CONFIGURATION_TYPE_FILTER", options);
        args.putParcelable("CONFIGURATION_MODEL", configuration);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Inject dependencies
     * @param savedInstanceState ...
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        ((App)getContext().getApplicationContext()).getAppDatabase().inject(this);
    }

    /**
     * Return this view for actual display
     * @param inflater The layout inflater
     * @param container The parent container
     * @param savedInstanceState ...
     * @return The inflated view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_install_meter_select_ami_configuration, container, false);

        Button okButton = (Button)rootView.findViewById(R.id.ok_button);
        okButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // label and description must both be non-null. Choosing a frequency below fills
                // description, so with no frequency chosen the toast is shown and the listener is
                // not called.
                if (configuration.label != null && configuration.description != null)
                {
                    listener.onConfigurationSelected(configuration);
                }
                else
                {
                    Toast.makeText(getContext(), R.string.you_must_select_a_configuration_and_frequencies_to_continue, Toast.LENGTH_SHORT).show();
                }
            }
        });

        // The signal view is made visible only when the configuration's visible flag is set.
        // Otherwise it keeps the visibility given in the layout.
        if (configuration.visible)
        {
            LinearLayout signalView = (LinearLayout)rootView.findViewById(R.id.signal_is_on_view);
            signalView.setVisibility(View.VISIBLE);
        }

        // The configuration spinner is filled first, then the frequency spinner, which reads and
        // writes the same configuration object.
        populateSpinner(rootView, options);
        populateFrequencySpinner(rootView);

        return rootView;
    }

    public void populateFrequencySpinner(View rootView)
    {
        Spinner spinner = (Spinner)rootView.findViewById(R.id.frequency_spinner);
        List<SpinnerItem> list = new ArrayList<>();
        try
        {
            // Every licence row is read and decoded. Rows that decode to null or report themselves
            // invalid are left out of the list.
            Dao<FrequencyLicense, ?> licenseDao = repository.getTypedDao(FrequencyLicense.class);
            List<FrequencyLicense> licenses = licenseDao.queryForAll();
            for(FrequencyLicense license : licenses)
            {
                AmiFrequencyLicense fl = AmiAmrUtil.decryptLicense(signedDataExtractor, license);
                if (fl != null && fl.isValid())
                {
                    FrequencyChoice type = new FrequencyChoice(license, fl);
                    SpinnerItem spinnerItem = new SpinnerItem(fl.name, type);
                    list.add(spinnerItem);
                }
            }
        }
        catch(SQLException e)
        {
            // On a database error the spinner is still built, holding only the entries collected
            // before the failure, possibly none.
            AppLog.logError("AmiSelectConfigurationFragment", "Could not get frequency licenses", e);
        }

        // The adapter shows a prompt entry at position 0. This is why the handler ignores position
        // 0 and why a single licence sits at position 1.
        NothingSelectedSpinnerAdapter adapter = new NothingSelectedSpinnerAdapter(R.string.prompt_select_frequency, list, getActivity());

        spinner.setPrompt(getString(R.string.prompt_select_frequency));
        spinner.setAdapter(adapter);

        // A configuration that already has a description reselects the matching entry, so an
        // earlier choice is shown again.
        if (configuration.description != null)
        {
            int selection = adapter.getPositionOf(configuration.description);
            spinner.setSelection(selection);
        }

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, final int pos, long id)
            {
                // Position 0 is the prompt, so selecting it leaves configuration unchanged.
                if (pos != 0)
                {
                    SpinnerItem item = (SpinnerItem)adapterView.getSelectedItem();
                    FrequencyChoice choice = (FrequencyChoice)item.getValue();
                    // Copies the choice into configuration: the decoded name goes to description,
                    // the licence row id to index, the uplink frequency to minValue and the
                    // downlink frequency to maxValue.
                    configuration.description = choice.configuration.name;
                    configuration.index = choice.license.id;
                    configuration.minValue = choice.configuration.uplinkFrequency;
                    configuration.maxValue = choice.configuration.downlinkFrequency;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView)
            {

            }
        });

        // With exactly one valid licence and no earlier choice, that licence is picked
        // automatically. A list of size 1 gives adapter positions 0 (the prompt) and 1 (the
        // licence), hence setSelection(1). The listener is attached before this call so the
        // automatic pick can reach the handler and fill configuration.
        if (configuration.description == null && list.size() == 1)
        {
            spinner.setSelection(1);
        }
    }
}
