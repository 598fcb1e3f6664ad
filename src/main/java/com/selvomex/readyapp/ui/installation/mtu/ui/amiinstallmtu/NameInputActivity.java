/*
 * Asks the user for a configuration name and returns it as the activity result. The configuration
 * passed in the intent, or restored from saved state, supplies the starting input. It also decides
 * the wording: rename text when it is already saved, save-changes text otherwise. Submitting sets
 * RESULT_OK with the name under EXTRA_NAME and finishes. Cancelling finishes without setting a
 * result, so the caller receives the default canceled result.
 */
package com.selvomex.readyapp.ui.installation.mtu.ui.amiinstallmtu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.databinding.DataBindingUtil;

import com.selvomex.readyapp.R;
import com.selvomex.readyapp.databinding.NameInputBinding;
import com.selvomex.readyapp.ui.installation.mtu.ui.amiinstallmtu.model.MtuConfiguration;
import com.selvomex.readyapp.ui.installation.mtu.ui.amiinstallmtu.settings.MtuInputViewModel;
import app.util.AppLog;

public class NameInputActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        NameInputBinding binding = DataBindingUtil.setContentView(this, R.layout.name_input_activity);

        MtuConfiguration configuration;

        // A fresh start needs the intent extra; after recreation the configuration comes from the
        // saved state. Either source yielding null throws IllegalStateException.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            if (intent == null || !intent.hasExtra(EXTRA_MTU_CONFIGURATION)) {
                throw new IllegalStateException("Missing MTU Configuration");
            }
            configuration = intent.getParcelableExtra(EXTRA_MTU_CONFIGURATION);
        } else {
            configuration = savedInstanceState.getParcelable(EXTRA_MTU_CONFIGURATION);
        }

        if (configuration == null) {
            throw new IllegalStateException("Missing MTU Configuration");
        }

        MtuInputViewModel viewModel = new MtuInputViewModel(new MtuInputViewModel.Listener() {
            @Override
            public void onSubmit(String name) {
                // The submitted name is written to the log before it is returned.
                AppLog.logInfo(TAG, "Got name: " + name);
                Intent intent = new Intent();
                intent.putExtra(EXTRA_NAME, name);
                setResult(Activity.RESULT_OK, intent);
                finish();
            }

            @Override
            public void onCancel() {
                finish();
            }
        });
        // isSaved chooses between rename wording and save-changes wording; the hint and starting
        // text are set the same way in both cases.
        if (configuration.isSaved()) {
            viewModel.title = getString(R.string.rename);
            viewModel.subtitle = getString(R.string.rename_description);
        } else {
            viewModel.title = getString(R.string.save_changes);
            viewModel.subtitle = getString(R.string.save_changes_description);
        }
        viewModel.hint = getString(R.string.configuration_name);
        viewModel.inputValue.setValue(configuration.getName());

        binding.setViewModel(viewModel);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the configuration as it came in the launch intent, which onCreate reads back under
        // the same key.
        MtuConfiguration configuration = getIntent().getParcelableExtra(EXTRA_MTU_CONFIGURATION);
        outState.putParcelable(EXTRA_MTU_CONFIGURATION, configuration);
    }

    /**
     * The configuration goes in under EXTRA_MTU_CONFIGURATION, the extra onCreate requires.
     */
    public static Intent createIntent(Context context, MtuConfiguration mtuConfiguration) {
        Intent intent = new Intent(context, NameInputActivity.class);
        intent.putExtra(EXTRA_MTU_CONFIGURATION, mtuConfiguration);
        return intent;
    }

    public static final String EXTRA_MTU_CONFIGURATION = "mtu_configuration";
    /**
     * Result extra that carries the submitted name back to the caller.
     */
    public static final String EXTRA_NAME = "extra_name";

    private static final String TAG = "NameInputActivity";
}
