package com.selvomex.readyapp.ui.installation;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.selvomex.readyapp.R;
import com.selvomex.readyapp.ami.AmiAmrUtil;
import com.selvomex.readyapp.ami.ParcelableSettings;
import com.selvomex.readyapp.db.model.OrderCommandOption;

import java.util.ArrayList;

/**
 * AMI variant of the configuration step. The frequency picker is shown and required only while an
 * AMI topic is selected.
 */
public class SelectAmiConfigurationFragment extends AmiSelectConfigurationFragment {

    // GUI Control fields
    private LinearLayout frequencyView;
    // Hold state in the fragment whether or not we should show and require valid frequencies
    private boolean frequenciesEnabled;

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState){
        super.onSaveInstanceState(savedInstanceState);
        // Store the frequency enabled state in case of recycle
        savedInstanceState.putBoolean("FREQUENCIES_ENABLED", frequenciesEnabled);
    }

    @Override
    public void onTopicSelected(String selectedText) {
        // Store the state of the current selection
        frequenciesEnabled = AmiAmrUtil.isAmiTopic(selectedText);
        // Update the visibility of the frequency views in case user has ended up with an amr topic
        frequencyView.setVisibility(frequenciesEnabled ? View.VISIBLE : View.GONE);
        // Clearing description, the frequency label, stops a frequency picked under an AMI topic
        // from carrying over to an AMR choice.
        if (!frequenciesEnabled){
            configuration.description = null;
        }
    }

    public static SelectAmiConfigurationFragment newInstance(ArrayList<OrderCommandOption> commandOptions,
                                                             ParcelableSettings configurationModel) {
        SelectAmiConfigurationFragment result = new SelectAmiConfigurationFragment();

        Bundle args = new Bundle();
        // The options go in as Serializable, so the list must stay an ArrayList of serializable
        // items.
        args.putSerializable("CONFIGURATION_TYPE_FILTER", commandOptions);
        args.putParcelable("CONFIGURATION_MODEL", configurationModel);

        result.setArguments(args);

        return result;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.fragment_install_meter_select_ami_configuration, container, false);

        // On first creation the flag starts false, so the frequency view stays hidden until
        // onTopicSelected picks an AMI topic.
        if (savedInstanceState != null) {
            frequenciesEnabled = savedInstanceState.getBoolean("FREQUENCIES_ENABLED");
        }

        // This must be assigned before the spinners are populated below, because onTopicSelected
        // uses this field.
        frequencyView = (LinearLayout) result.findViewById(R.id.frequency_view);
        frequencyView.setVisibility(frequenciesEnabled ? View.VISIBLE : View.GONE);

        Button okButton = (Button) result.findViewById(R.id.ok_button);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // AMI topics need both a configuration (label) and a frequency (description).
                // Other topics need only the configuration.
                if(frequenciesEnabled){
                    if(configuration.label != null && configuration.description != null) {
                        listener.onConfigurationSelected(configuration);
                    }
                    else{
                        // Display warning message that the user has not selected a frequency package and configuration
                        Toast.makeText(getContext(), R.string.you_must_select_a_configuration_and_frequencies_to_continue,
                                Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // If the command topic is selected
                    if(configuration.label != null){
                        listener.onConfigurationSelected(configuration);
                    } else{
                        Toast.makeText(getContext(), R.string.you_must_select_a_configuration_to_continue,
                                Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        // Populate the meter command options
        populateSpinner(result, options);
        // Populate the frequencies
        populateFrequencySpinner(result);

        return result;
    }
}
