/*
 * Lets the user edit an MTU configuration's advanced settings and hands a copy back to the caller
 * as the activity result. The configuration comes from the launch intent, or from saved state
 * after recreation. It is wrapped in an AdvancedSettingsViewModel that is bound to the layout,
 * with this activity as its listener. Leaving by back, by the home button or by the model's
 * advanced request returns a result at once when the model is valid. Otherwise the user is asked
 * to confirm, and advanced settings are disabled before returning. Toggling advanced mode fades
 * the content in or out.
 */
package com.selvomex.readyapp.ui.installation.mtu.ui.amiinstallmtu;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.animation.AccelerateDecelerateInterpolator;

import androidx.databinding.DataBindingUtil;

import com.selvomex.readyapp.App;
import com.selvomex.readyapp.R;
import com.selvomex.readyapp.databinding.AmiInstallMtuBinding;
import com.selvomex.readyapp.ui.BaseActivity;
import com.selvomex.readyapp.ui.installation.mtu.ui.amiinstallmtu.model.MtuConfiguration;
import com.selvomex.readyapp.ui.installation.mtu.ui.amiinstallmtu.settings.AdvancedSettingsViewModel;
import com.selvomex.readyapp.utils.ui.AlertDialogs;

public class AdvancedSettingsActivity extends BaseActivity implements AdvancedSettingsViewModel.AdvancedSettingsListener {

    private AmiInstallMtuBinding binding;
    private AdvancedSettingsViewModel presenter;
    /**
     * Set in onCreate from the platform's short animation time and used for every fade.
     */
    private int animDuration;

    /**
     * Fades the content layout to alpha 1 or 0. Clearing the listener keeps a listener set earlier
     * on the view's animator from firing for this fade.
     */
    private void fadeContent(boolean enabled) {
        if (enabled) {
            binding.contentLayout.animate()
                    .alpha(1f)
                    .setDuration(animDuration)
                    .setInterpolator(new AccelerateDecelerateInterpolator())
                    .setListener(null);
        } else {
            binding.contentLayout.animate()
                    .alpha(0f)
                    .setDuration(animDuration)
                    .setInterpolator(new AccelerateDecelerateInterpolator())
                    .setListener(null);
        }
    }

    /**
     * An invalid model counts as unsaved changes, so every exit path asks for confirmation
     * whenever validation fails.
     */
    private boolean hasUnsavedChanges() {
        return !presenter.isValid();
    }

    /**
     * Always sets RESULT_OK, with the configuration copied through MtuConfiguration.copy using the
     * copy_of text. It does not finish, so each caller finishes or defers to the default behaviour
     * itself.
     */
    private void returnResult() {
        Intent resultIntent = new Intent();
        // Make a copy of the edited configuration.
        MtuConfiguration config = MtuConfiguration.copy(presenter.getMtuConfiguration(), getString(R.string.copy_of));

        resultIntent.putExtra(EXTRA_MTU_CONFIGURATION, config);
        setResult(Activity.RESULT_OK, resultIntent);
    }

    /**
     * Only the positive button acts: it disables advanced settings on the model and then returns a
     * result and finishes. Dismissing the dialog leaves the user on the screen.
     */
    private void confirmAbort() {
        AlertDialogs.showOkCancelDialog(AdvancedSettingsActivity.this, R.string.warning, R.string.advanced_settings_abort_question, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                presenter.disableAdvancedSettings();
                returnResult();
                finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // A valid state returns the result before the default back handling closes the activity.
        if (hasUnsavedChanges()) {
            confirmAbort();
        } else {
            returnResult();
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ((App) getApplicationContext()).getAppDatabase().inject(this);
        // Dependencies are injected and the entry transition is set before super.onCreate runs.
        overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);
        super.onCreate(savedInstanceState);
        binding = DataBindingUtil.setContentView(this, R.layout.activity_advanced_settings);

        MtuConfiguration configuration;
        // A fresh start needs the intent extra and throws IllegalArgumentException without it.
        // After recreation the configuration saved in onSaveInstanceState is used; a null from
        // either source throws IllegalStateException.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            if (intent == null || !intent.hasExtra(EXTRA_MTU_CONFIGURATION)) {
                throw new IllegalArgumentException("Missing MTU Configuration");
            }
            configuration = intent.getParcelableExtra(EXTRA_MTU_CONFIGURATION);
        } else {
            configuration = savedInstanceState.getParcelable(EXTRA_MTU_CONFIGURATION);
        }
        if (configuration == null) {
            throw new IllegalStateException("Missing MTU Configuration");
        }

        // The model receives the validation error text it can show for invalid parameters.
        presenter = new AdvancedSettingsViewModel(this, configuration, getString(R.string.parameter_validation_error_text));

        animDuration = getResources().getInteger(android.R.integer.config_shortAnimTime);

        // Hide the content right away when advanced settings start disabled.
        if (!configuration.isAdvancedEnabled()) {
            binding.contentLayout.setAlpha(0f);
        }

        binding.setState(presenter);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home with an invalid state is consumed after asking for confirmation. A valid state sets
        // the result and falls through to the superclass, and so does any other item.
        switch (item.getItemId()) {
            case android.R.id.home:
                if (hasUnsavedChanges()) {
                    confirmAbort();
                    return true;
                }
                returnResult();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the model's current configuration, not the one first received, so edits survive
        // recreation under the same key onCreate reads.
        outState.putParcelable(EXTRA_MTU_CONFIGURATION, presenter.getMtuConfiguration());
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onAdvancedEnabledChanged(boolean beingEnabled) {
        fadeContent(beingEnabled);
    }

    /**
     * Same decision as back navigation, but it finishes explicitly after returning the result.
     */
    @Override
    public void onAdvancedRequested() {
        if (hasUnsavedChanges()) {
            confirmAbort();
        } else {
            returnResult();
            this.finish();
        }
    }

    /**
     * The configuration goes in under EXTRA_MTU_CONFIGURATION, the extra onCreate requires.
     */
    public static Intent createIntent(Context context, MtuConfiguration mtuConfiguration) {
        Intent intent = new Intent(context, AdvancedSettingsActivity.class);
        intent.putExtra(EXTRA_MTU_CONFIGURATION, mtuConfiguration);
        return intent;
    }

    /**
     * One key serves the launch extra, the saved state and the result extra.
     */
    public static final String EXTRA_MTU_CONFIGURATION = "mtu_configuration";
}
