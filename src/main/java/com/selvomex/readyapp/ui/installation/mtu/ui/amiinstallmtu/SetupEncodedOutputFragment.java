/*
 * Lets the user pick a stored MTU configuration, change its unit and multiplier, and save it under
 * a name. onCreate takes the configuration from the arguments or the saved state, and sets up the
 * presenter, the result receiver and the option lists. onCreateView starts a loader whose results
 * go to the presenter, and onActivityCreated wires the spinner adapters, the MtuSpinnerBindings
 * editor and the presenter into the binding. currentConfiguration is the shared selection, and
 * each change to it is also pushed to the editor. Saving goes through a name-input activity and
 * MTUJobIntentService, and a success result reloads the list; onRefreshRequested hands a saved
 * configuration to the host.
 */
package com.selvomex.readyapp.ui.installation.mtu.ui.amiinstallmtu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;

import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.selvomex.readyapp.App;
import com.selvomex.readyapp.R;
import com.selvomex.readyapp.databinding.AmiInstallMtuBaseBinding;
import com.selvomex.readyapp.db.MtuDataHelper;
import com.selvomex.readyapp.db.PersistenceManager;
import com.selvomex.readyapp.installation.mtu.MTUJobIntentService;
import com.selvomex.readyapp.installation.mtu.MtuResultReceiver;
import com.selvomex.readyapp.ui.installation.mtu.ui.amiinstallmtu.model.MtuConfiguration;
import com.selvomex.readyapp.ui.installation.mtu.ui.amiinstallmtu.model.MtuConfigurationPresenter;
import com.selvomex.readyapp.ui.installation.mtu.ui.amiinstallmtu.model.SimpleObject;
import com.selvomex.readyapp.ui.installation.mtu.ui.amiinstallmtu.model.MtuSpinnerAdapter;
import com.selvomex.readyapp.ui.installation.mtu.ui.amiinstallmtu.settings.MtuSpinnerBindings;
import com.selvomex.readyapp.ui.orderloader.AbstractListLoader;
import com.selvomex.readyapp.util.TextUtils2;

import app.util.AppLog;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Screen for choosing, editing and saving an MTU encoded-output configuration. The host Context
 * must implement SetupEncodedOutputListener, or onAttach throws.
 */
public class SetupEncodedOutputFragment extends Fragment implements MtuSpinnerBindings.MtuSpinnerListener, PopupMenu.OnMenuItemClickListener, MtuResultReceiver.ResultListener {
    private static final String TAG = "SetupEncodedOutputFragment";

    /**
     * Argument key for the flag that newInstance stores; onCreateLoader reads it only when
     * initLoader passes the fragment arguments, which happens on the first load only.
     */
    private static final String ARGS_USE_LAST_USED_CONFIG = "args_use_last_used_configuration";

    /**
     * Single loader id; initLoader uses it both to look up an existing loader and to start or
     * restart one.
     */
    private static final int LOADER_LIST = 300;
    /**
     * Request codes are told apart in onActivityResult, so they must
     * stay distinct.
     */
    private static final int RENAME_REQUEST_CODE = 1002;
    private static final int REQUEST_CODE_ADVANCED_SETTINGS = 1001;

    /**
     * Localized copy_of text passed to MtuConfiguration.copyWithPrefix when a unit or multiplier
     * change builds a new configuration.
     */
    private String copyOfPrefix;
    private AmiInstallMtuBaseBinding binding;
    /**
     * Volume unit names for the unit spinner, filled in onCreate from MtuHelper.
     */
    private List<String> units;
    /**
     * Powers of ten as strings for the multiplier spinner; onMultiplierSelected turns the picked
     * one back into an exponent.
     */
    private List<String> multipliers;
    /**
     * Configuration from the arguments, given a default name if it had none; onActivityCreated
     * falls back to it when there is no saved state.
     */
    private MtuConfiguration originalConfiguration;
    /**
     * The selection that every handler reads and replaces; it is written to the instance state and
     * matched by sync id after each reload.
     */
    private MtuConfiguration currentConfiguration;
    /**
     * View model created in onActivityCreated; most handlers dereference it, so they depend on
     * that step having run. saveConfiguration treats a null editor as having no configuration.
     */
    private MtuSpinnerBindings editor;
    private SetupEncodedOutputListener listener;
    /**
     * Receives the save job's result codes; it is created with a Handler bound to the thread that
     * runs onCreate.
     */
    private MtuResultReceiver jobReceiver;

    /**
     * Package-private so FragmentDatabaseInjector, in the same package, can assign it; it must be
     * set before initLoader builds a ConfigurationLoader with it.
     */
    PersistenceManager database;

    /**
     * Holds the loaded configurations and the selection. It is also installed as the binding's
     * spinner adapter, which is why getSpinnerAdapter() is cast back to MtuConfigurationPresenter.
     */
    private MtuConfigurationPresenter presenter;

    LoaderManager.LoaderCallbacks<List<MtuConfiguration>> loaderCallbacks = new LoaderManager.LoaderCallbacks<List<MtuConfiguration>>() {
        // Taken from the arguments when the loader is created and cleared after one use, so only
        // the first load prefers the stored last-used sync id; restarts pass null args and leave
        // the flag as it is.
        private boolean useLastUsedConfiguration = false;

        @Override
        public Loader<List<MtuConfiguration>> onCreateLoader(int id, Bundle args) {
            if (args != null) {
                this.useLastUsedConfiguration = args.getBoolean(SetupEncodedOutputFragment.ARGS_USE_LAST_USED_CONFIG, false);
            }
            return new ConfigurationLoader(SetupEncodedOutputFragment.this.database);
        }

        @Override
        public void onLoadFinished(Loader<List<MtuConfiguration>> loader, List<MtuConfiguration> list) {
            // A null list leaves the presenter's previous configurations in place.
            if (list == null) {
                AppLog.logWarn(SetupEncodedOutputFragment.TAG, "Loader returned null, nothing loaded!");
                return;
            }
            AppLog.logDebug(SetupEncodedOutputFragment.TAG, "onLoadFinished, size: " + list.size());
            for (int i = 0; i < list.size(); i++) {
                AppLog.logDebug(SetupEncodedOutputFragment.TAG, i + ": " + list.get(i));
            }
            // Relies on onActivityCreated having set the editor and the spinner adapter.
            SetupEncodedOutputFragment.this.presenter.setConfigurations(list);
            AppLog.logDebug(SetupEncodedOutputFragment.TAG, "Current MtuConfiguration: " + SetupEncodedOutputFragment.this.currentConfiguration);
            // The chosen configuration goes through the presenter's selectConfiguration, and
            // whatever that returns becomes current and is shown by the editor.
            MtuConfiguration selected = findSelectedConfiguration(list);
            SetupEncodedOutputFragment.this.currentConfiguration = ((MtuConfigurationPresenter) SetupEncodedOutputFragment.this.binding.getSpinnerAdapter()).selectConfiguration(selected);
            AppLog.logDebug(SetupEncodedOutputFragment.TAG, "Current MtuConfiguration: " + SetupEncodedOutputFragment.this.currentConfiguration);
            SetupEncodedOutputFragment.this.editor.setConfiguration(SetupEncodedOutputFragment.this.currentConfiguration);
        }

        // Picks the loaded configuration matching the last used sync id (once, if requested) or the current one.
        private MtuConfiguration findSelectedConfiguration(List<MtuConfiguration> list) {
            String syncId;
            if (list == null) {
                throw new IllegalArgumentException("Missing mtuConfigurations");
            } else if (SetupEncodedOutputFragment.this.currentConfiguration != null) {
                // The stored id defaults to the current configuration's own id, and a
                // ClassCastException from a stored value of the wrong type also falls back to that
                // id.
                if (this.useLastUsedConfiguration) {
                    try {
                        syncId = SetupEncodedOutputFragment.this.database.getSecureString("last_used_mtu_configuration_sync_id", SetupEncodedOutputFragment.this.currentConfiguration.getSyncId());
                    } catch (ClassCastException e) {
                        AppLog.logError(SetupEncodedOutputFragment.TAG, "Failed to get last used configuration syncId", e);
                        syncId = SetupEncodedOutputFragment.this.currentConfiguration.getSyncId();
                    }
                    this.useLastUsedConfiguration = false;
                } else {
                    syncId = SetupEncodedOutputFragment.this.currentConfiguration.getSyncId();
                }
                // Example: after a new configuration is saved, saveConfiguration has already given
                // it a sync id, so the reloaded entry with that id replaces the object from before
                // the save; with no match, the current object is kept.
                for (MtuConfiguration next : list) {
                    if (next.getSyncId().equals(syncId)) {
                        AppLog.logDebug(SetupEncodedOutputFragment.TAG, "Found configuration syncId match: " + next);
                        return next;
                    }
                }
                return SetupEncodedOutputFragment.this.currentConfiguration;
            } else {
                throw new IllegalStateException("No current MTUConfiguration");
            }
        }

        @Override
        public void onLoaderReset(Loader<List<MtuConfiguration>> loader) {
            AppLog.logDebug(SetupEncodedOutputFragment.TAG, "onLoaderReset");
            // Clears the presenter's list when the loader's data is released.
            SetupEncodedOutputFragment.this.presenter.setConfigurations(null);
        }
    };

    /**
     * Implemented by the host; it receives a saved configuration from onRefreshRequested.
     */
    public interface SetupEncodedOutputListener {
        void onConfigurationSelected(MtuConfiguration mtuConfiguration);
    }

    /**
     * Queries the stored configurations through MtuDataHelper with the loader's database; the
     * resulting list goes to onLoadFinished.
     */
    private static class ConfigurationLoader extends AbstractListLoader<MtuConfiguration> {
        ConfigurationLoader(PersistenceManager persistenceManager) {
            super(persistenceManager);
        }

        @Override
        protected List<MtuConfiguration> queryItems() throws SQLException {
            return MtuDataHelper.getMtuConfigurations(this.database);
        }
    }

    /**
     * Stores the configuration under the mtu_configuration key that onCreate requires, and stores
     * the flag under ARGS_USE_LAST_USED_CONFIG. When the flag is true, the first load selects the
     * configuration whose sync id onRefreshRequested last stored, if that configuration is in the
     * list.
     */
    public static SetupEncodedOutputFragment newInstance(MtuConfiguration mtuConfiguration, boolean useLastUsed) {
        SetupEncodedOutputFragment setupEncodedOutputFragment = new SetupEncodedOutputFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("mtu_configuration", mtuConfiguration);
        bundle.putBoolean(ARGS_USE_LAST_USED_CONFIG, useLastUsed);
        setupEncodedOutputFragment.setArguments(bundle);
        return setupEncodedOutputFragment;
    }

    @Override
    public void onViewClicked(View view) {
        showFileMenu(view);
    }

    @Override
    public void onRefreshRequested() {
        // Only a saved configuration is remembered and handed to the host, and its sync id goes
        // under the key that findSelectedConfiguration reads. An unsaved one must be named and
        // saved first, and the host is not told in that case.
        if (this.currentConfiguration.isSaved()) {
            this.database.setSecureString("last_used_mtu_configuration_sync_id", this.currentConfiguration.getSyncId());
            this.listener.onConfigurationSelected(this.currentConfiguration);
            return;
        }
        AppLog.logDebug(TAG, "Selected MTU Configuration is not saved, forcing user to save");
        showRenameDialog();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Only the advanced_settings item is handled here; its result comes back in
        // onActivityResult under REQUEST_CODE_ADVANCED_SETTINGS.
        if (menuItem.getItemId() != R.id.advanced_settings) {
            return super.onOptionsItemSelected(menuItem);
        }
        startActivityForResult(AdvancedSettingsActivity.createIntent(getContext(), this.currentConfiguration), REQUEST_CODE_ADVANCED_SETTINGS);
        return true;
    }

    public void initLoader() {
        // An existing loader is restarted with null args, which forces a fresh query, for example
        // after a save or when the view is created again. Only the first call passes the
        // arguments, so the last-used flag is read once.
        Loader loader = LoaderManager.getInstance(this).getLoader(LOADER_LIST);
        if (loader != null) {
            LoaderManager.getInstance(this).restartLoader(LOADER_LIST, null, this.loaderCallbacks);
            return;
        }
        LoaderManager.getInstance(this).initLoader(LOADER_LIST, getArguments(), this.loaderCallbacks);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.fragment_setup_encoded_output, menu);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // Without this, onCreateOptionsMenu is not called and the advanced settings item does not
        // appear.
        setHasOptionsMenu(true);
        this.binding = (AmiInstallMtuBaseBinding) DataBindingUtil.inflate(layoutInflater, R.layout.setup_encoded_output_fragment, viewGroup, false);
        // The stored configurations are loaded again each time the view is created.
        initLoader();
        return this.binding.getRoot();
    }

    /**
     * Requires arguments that hold a configuration and throws otherwise. The multiplier and unit
     * lists are filled here because onActivityCreated rejects nulls.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        ((App) requireActivity().getApplicationContext()).getAppDatabase().inject(this);
        this.copyOfPrefix = getString(R.string.copy_of);
        String newConfigurationName = getString(R.string.new_configuration);
        this.presenter = new MtuConfigurationPresenter(getContext());
        this.jobReceiver = new MtuResultReceiver(new Handler());
        this.jobReceiver.setListener(this);
        this.multipliers = MtuHelper.powersOfTen();
        this.units = MtuHelper.volumeUnitNames();
        Bundle args = getArguments();
        if (args != null) {
            this.originalConfiguration = (MtuConfiguration) args.getParcelable("mtu_configuration");
            MtuConfiguration mtuConfiguration = this.originalConfiguration;
            if (mtuConfiguration != null) {
                // A configuration without a name gets the localized new_configuration name.
                if (mtuConfiguration.getName() == null) {
                    this.originalConfiguration.setName(newConfigurationName);
                }
                // After recreation, the configuration from onSaveInstanceState, with its unsaved
                // edits, takes priority over the argument; when none was saved, the argument is
                // used.
                if (bundle != null) {
                    this.currentConfiguration = (MtuConfiguration) bundle.getParcelable("mtu_configuration");
                }
                if (this.currentConfiguration == null) {
                    this.currentConfiguration = this.originalConfiguration;
                }
                // Registers the starting selection with the presenter before the loader delivers
                // any list.
                this.presenter.selectConfiguration(this.currentConfiguration);
                return;
            }
            throw new IllegalArgumentException("Missing MTU configuration");
        }
        throw new IllegalArgumentException("Missing arguments");
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        // Stores the current configuration under the key that onCreate restores it from.
        bundle.putParcelable("mtu_configuration", this.currentConfiguration);
        super.onSaveInstanceState(bundle);
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        if (getActivity() == null) {
            return;
        }
        if (this.multipliers == null) {
            throw new IllegalStateException("Missing multipliers");
        } else if (this.units == null) {
            throw new IllegalStateException("Missing units");
        } else if (this.currentConfiguration != null) {
            // The resolution (multiplier) spinner and the unit spinner each get their own adapter,
            // holding SimpleObject items in list order.
            MtuSpinnerAdapter multiplierAdapter = new MtuSpinnerAdapter(getContext());
            multiplierAdapter.setItems(toItems(this.multipliers));
            this.binding.setResolutionItems(multiplierAdapter);
            MtuSpinnerAdapter unitAdapter = new MtuSpinnerAdapter(getContext());
            unitAdapter.setItems(toItems(this.units));
            this.binding.setUnitItems(unitAdapter);
            // On a fresh start the argument configuration is used; after recreation, the one
            // restored in onCreate is kept.
            if (bundle == null) {
                this.currentConfiguration = this.originalConfiguration;
            }
            this.editor = new MtuSpinnerBindings(this, this.currentConfiguration);
            this.binding.setViewModel(this.editor);
            this.binding.setSpinnerAdapter(this.presenter);
        } else {
            throw new IllegalStateException("Missing MTU configuration");
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof SetupEncodedOutputListener) {
            this.listener = (SetupEncodedOutputListener) context;
            return;
        }
        throw new RuntimeException(context.toString() + " must implement ISetupEncodedOutputListener");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the host reference taken in onAttach.
        this.listener = null;
    }

    @Override
    public void onMtuConfigurationSelected(MtuConfiguration mtuConfiguration) {
        AppLog.logDebug(TAG, "Configuration changed to: " + mtuConfiguration);
        // A pick from the configuration spinner is taken as it is, without making a copy.
        this.currentConfiguration = mtuConfiguration;
        this.editor.setConfiguration(mtuConfiguration);
    }

    @Override
    public void onUnitSelected(String unit) {
        AppLog.logDebug(TAG, "Unit changed to: " + unit);
        // Edits start from the editor's live configuration, not from currentConfiguration; when
        // the editor shows no configuration, the change is ignored.
        if (this.editor.mtuConfigurationLive.get() == null) {
            return;
        }
        // withUnit already adds the new configuration to the presenter; the spinner adapter's
        // addConfiguration result then becomes current and is shown in the editor.
        MtuConfiguration withUnit = withUnit(this.editor.mtuConfigurationLive.get(), unit);
        this.currentConfiguration = ((MtuConfigurationPresenter) this.binding.getSpinnerAdapter()).addConfiguration(withUnit);
        this.editor.setConfiguration(this.currentConfiguration);
    }

    @Override
    public void onMultiplierSelected(String multiplier) {
        int exponent;
        AppLog.logDebug(TAG, "Multiplier changed to: " + multiplier);
        if (this.editor.mtuConfigurationLive.get() == null) {
            return;
        }
        try {
            // Turns the picked power of ten into its exponent: for example "1000" gives log10 =
            // 3.0, and the cast gives 3. The cast drops any fractional part toward zero.
            exponent = (int) Math.log10(Double.parseDouble(multiplier));
        } catch (NullPointerException | NumberFormatException e) {
            AppLog.logVerbose(TAG, "Failed to parse multiplier: " + multiplier + ": " + e);
            return;
        }
        MtuConfiguration withMultiplier = withMultiplier(this.editor.mtuConfigurationLive.get(), exponent);
        // Unlike the unit path, the result is passed to selectConfiguration, and its return value
        // becomes current.
        this.currentConfiguration = ((MtuConfigurationPresenter) this.binding.getSpinnerAdapter()).selectConfiguration(withMultiplier);
        this.editor.setConfiguration(this.currentConfiguration);
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        // Both rename and save_changes open the name dialog, because a save always needs a name;
        // showFileMenu enables only one of them. Other items return false and are left unhandled
        // here.
        if (itemId != R.id.rename && itemId != R.id.save_changes) {
            return false;
        }
        showRenameDialog();
        return true;
    }

    @Override
    public void onResult(int resultCode, Bundle resultData) {
        // 101 means saved, and the list is reloaded so the saved version is matched again by its
        // sync id. 102 means the save failed, which is only logged and leaves the unsaved
        // configuration selected. Other codes are logged and ignored.
        if (resultCode == 101) {
            AppLog.logInfo(TAG, "MTU Configuration saved");
            if (!isDetached()) {
                initLoader();
                return;
            }
            return;
        } else if (resultCode != 102) {
            AppLog.logDebug(TAG, "Unknown job result: " + resultCode);
            return;
        } else {
            AppLog.logInfo(TAG, "MTU Configuration failed to save");
            return;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_ADVANCED_SETTINGS) {
            // A cancelled or empty result leaves the current
            // configuration as it is.
            if (resultCode == Activity.RESULT_OK && data != null && data.hasExtra("mtu_configuration")) {
                AppLog.logDebug(TAG, "Got changes from advanced settings");
                MtuConfiguration mtuConfiguration = (MtuConfiguration) data.getParcelableExtra("mtu_configuration");
                // Returned changes are selected through the presenter like any other edit,
                // replacing both the current configuration and the editor's configuration.
                this.currentConfiguration = ((MtuConfigurationPresenter) this.binding.getSpinnerAdapter()).selectConfiguration(mtuConfiguration);
                this.editor.setConfiguration(this.currentConfiguration);
            }
        } else if (requestCode != RENAME_REQUEST_CODE) {
            super.onActivityResult(requestCode, resultCode, data);
        } else if (resultCode == Activity.RESULT_OK && data != null && data.hasExtra("extra_name")) {
            String stringExtra = data.getStringExtra("extra_name");
            AppLog.logDebug(TAG, "Got name: " + stringExtra);
            // A name that fails the TextUtils2.isNullOrBlank check is dropped without saving.
            if (!TextUtils2.isNullOrBlank(stringExtra)) {
                saveConfiguration(stringExtra);
            }
        }
    }

    /**
     * Hands the current configuration and the chosen name to MTUJobIntentService; the outcome
     * comes back through jobReceiver to onResult. A missing context, editor, configuration or
     * activity is logged, and the method returns without saving.
     */
    private void saveConfiguration(String name) {
        if (getContext() == null) {
            AppLog.logError(TAG, "Lost context, doing nothing", null);
            return;
        }
        MtuConfiguration mtuConfiguration = this.editor != null ? this.currentConfiguration : null;
        if (mtuConfiguration == null) {
            AppLog.logError(TAG, "No current MTUConfiguration", null);
        } else if (getActivity() == null) {
            AppLog.logWarn(TAG, "save aborted, app was killed");
        } else {
            AppLog.logDebug(TAG, "Handing save operation over to MTUJobIntentService");
            // A new configuration gets its sync id here, so the reload after the save finds it.
            if (mtuConfiguration.getSyncId() == null) mtuConfiguration.setSyncId(java.util.UUID.randomUUID().toString());
            // The name is passed to the service separately; this method does not set it on the
            // configuration.
            MTUJobIntentService.enqueueSaveMtuConfiguration(getContext(), this.jobReceiver, mtuConfiguration, name);
        }
    }

    /**
     * Anchors the file menu on the given view. Exactly one item is enabled: rename for a saved
     * configuration, save_changes for an unsaved one. With no current configuration it throws
     * before showing anything.
     */
    public void showFileMenu(View view) {
        PopupMenu popupMenu = new PopupMenu(getContext(), view);
        popupMenu.getMenuInflater().inflate(R.menu.file_menu, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(this);
        MtuConfiguration mtuConfiguration = this.currentConfiguration;
        if (mtuConfiguration != null) {
            boolean p = mtuConfiguration.isSaved();
            popupMenu.getMenu().findItem(R.id.rename).setEnabled(p);
            popupMenu.getMenu().findItem(R.id.save_changes).setEnabled(!p);
            popupMenu.show();
            return;
        }
        throw new IllegalStateException("Missing MTUConfiguration");
    }

    /**
     * Opens NameInputActivity for the current configuration; the name it returns under extra_name
     * reaches onActivityResult via RENAME_REQUEST_CODE and starts the save.
     */
    private void showRenameDialog() {
        if (getContext() == null) {
            AppLog.logError(TAG, "Can't show dialog, no context!", null);
        } else if (this.currentConfiguration == null) {
            AppLog.logError(TAG, "No current MTUConfiguration", null);
        } else {
            startActivityForResult(NameInputActivity.createIntent(getContext(), this.currentConfiguration), RENAME_REQUEST_CODE);
        }
    }

    /**
     * Wraps each string in a SimpleObject and keeps the order. An empty list gives an empty list,
     * and null throws.
     */
    private List<SimpleObject> toItems(List<String> list) {
        if (list == null) {
            throw new IllegalArgumentException("Missing list");
        } else if (list.isEmpty()) {
            return new ArrayList<>();
        } else {
            List<SimpleObject> arrayList = new ArrayList<>(list.size());
            for (String mtuOption : list) {
                arrayList.add(new SimpleObject(mtuOption));
            }
            return arrayList;
        }
    }

    /**
     * Builds a variant through MtuConfiguration.copyWithPrefix with the copy_of prefix, sets the
     * unit on it, registers it with the presenter, and returns the presenter's result.
     */
    private MtuConfiguration withUnit(MtuConfiguration mtuConfiguration, String unit) {
        MtuConfiguration copyWithPrefix = MtuConfiguration.copyWithPrefix(mtuConfiguration, this.copyOfPrefix);
        copyWithPrefix.setUnit(unit);
        return this.presenter.addConfiguration(copyWithPrefix);
    }

    /**
     * Works the same way as withUnit, but sets the multiplier exponent instead, for example 3 for
     * "1000".
     */
    private MtuConfiguration withMultiplier(MtuConfiguration mtuConfiguration, int exponent) {
        MtuConfiguration copyWithPrefix = MtuConfiguration.copyWithPrefix(mtuConfiguration, this.copyOfPrefix);
        copyWithPrefix.setMultiplier(exponent);
        return this.presenter.addConfiguration(copyWithPrefix);
    }
}
