/*
 * Connects data-binding values to three spinners, for an MTU configuration, a unit and a
 * multiplier, and relays user choices to an MtuSpinnerListener. The static bind methods move a
 * spinner to the bound value and install a selection listener. That listener calls the
 * InverseBindingListener, after which the static getters read the selection back, giving two-way
 * binding. Each instance also exposes ObservableFields derived from its configuration. The
 * listener sits in one static weak reference, so the most recently constructed instance's listener
 * receives events from every spinner.
 */
package com.selvomex.readyapp.ui.installation.mtu.ui.amiinstallmtu.settings;

import android.view.View;
import android.widget.AdapterView;

import androidx.appcompat.widget.AppCompatSpinner;
import androidx.databinding.InverseBindingListener;
import androidx.databinding.ObservableField;

import app.util.AppLog;

import com.selvomex.readyapp.ui.installation.mtu.ui.amiinstallmtu.MtuHelper;
import com.selvomex.readyapp.ui.installation.mtu.ui.amiinstallmtu.model.MtuConfiguration;
import com.selvomex.readyapp.ui.installation.mtu.ui.amiinstallmtu.model.MtuConfigurationPresenter;
import com.selvomex.readyapp.ui.installation.mtu.ui.amiinstallmtu.model.MtuSpinnerAdapter;
import com.selvomex.readyapp.ui.installation.mtu.ui.amiinstallmtu.model.SimpleObject;
import com.selvomex.readyapp.ui.installation.mtu.ui.amiinstallmtu.model.SpinnerItem;
import com.selvomex.readyapp.ui.installation.mtu.ui.amiinstallmtu.model.SpinnerItemAdapter;

import java.lang.ref.WeakReference;

public class MtuSpinnerBindings {

    /**
     * Static because the static nested listener classes read it; each constructor overwrites it.
     */
    private static WeakReference<MtuSpinnerListener> listenerRef = new WeakReference<>(null);

    public final ObservableField<MtuConfiguration> mtuConfigurationLive = new ObservableField<>();
    public final ObservableField<SimpleObject> unitLive = new ObservableField<>();
    public final ObservableField<SimpleObject> multiplierLive = new ObservableField<>();


    public MtuSpinnerBindings(MtuSpinnerListener listener, MtuConfiguration configuration) {
        listenerRef = new WeakReference<>(listener);
        mtuConfigurationLive.set(configuration);

        if (configuration != null) {
            // unitLive is filled from the power of ten as formatted by MtuHelper, and
            // multiplierLive from the configuration's unit value; setConfiguration does the same.
            updateUnit(configuration.getPowerOfTen());
            updateMultiplier(new SimpleObject(configuration.getUnit()));
        }
    }

    public static SimpleObject getSelectedUnit(AppCompatSpinner spinner) {
        return getSelectedSimpleObject(spinner);
    }

    public static SimpleObject getSelectedMultiplier(AppCompatSpinner spinner) {
        return getSelectedSimpleObject(spinner);
    }

    /**
     * Returns null when nothing is selected or no adapter is set; an item that is not a
     * SimpleObject throws IllegalStateException instead of being cast.
     */
    private static SimpleObject getSelectedSimpleObject(AppCompatSpinner spinner) {
        if (spinner == null) {
            throw new IllegalArgumentException("Missing spinner");
        }
        Object selectedItem = spinner.getSelectedItem();
        if (selectedItem == null) {
            return null;
        }
        if (!(selectedItem instanceof SimpleObject)) {
            throw new IllegalStateException("Spinner does not contain objects of type SimpleObject");
        }
        return (SimpleObject) selectedItem;
    }

    private void updateUnit(int powerOfTen) {
        SimpleObject unit = new SimpleObject(MtuHelper.formatPowerOfTen(powerOfTen));
        // Sets only on a change by equals, so an equal new SimpleObject does not notify observers
        // again.
        if (unitLive.get() == null || !unit.equals(unitLive.get())) {
            unitLive.set(unit);
        }
    }

    /**
     * With no adapter yet, the unit cannot be selected now and is handed to the new listener as a
     * pending item, to be applied on the next selection event. Otherwise the spinner moves
     * straight to the unit's position when it differs from the current selection; a unit absent
     * from the adapter leaves the selection as is.
     */
    public static void bindUnitSpinner(AppCompatSpinner spinner, SimpleObject unit, final InverseBindingListener oldUnit) {

        SimpleObject resetUnit = null;
        if (spinner.getAdapter() == null && unit != null) {
            resetUnit = unit;
        }

        // A fresh listener replaces the previous one, along with any item that listener still had
        // pending.
        spinner.setOnItemSelectedListener(new UnitSelectedListener(resetUnit, oldUnit));
        // With no adapter the selected object is null, so this branch runs, but findPosition gets
        // a null adapter, returns null and nothing is selected.
        if (unit != null && !unit.equals(getSelectedSimpleObject(spinner))) {

            MtuSpinnerAdapter unitAdapter = (MtuSpinnerAdapter) spinner.getAdapter();
            Integer newPosition = BaseSpinnerItemSelectedListener.findPosition(unitAdapter, unit);
            if (newPosition != null) {
                spinner.setSelection(newPosition);
            }
        }
    }

    private void updateMultiplier(SimpleObject multiplier) {
        if (multiplierLive.get() == null || !multiplier.equals(multiplierLive.get())) {
            multiplierLive.set(multiplier);
        }
    }

    /**
     * Unlike the constructor, this needs a non-null configuration, since its getters are called
     * directly.
     */
    public void setConfiguration(MtuConfiguration mtuConfiguration) {
        mtuConfigurationLive.set(mtuConfiguration);
        updateUnit(mtuConfiguration.getPowerOfTen());
        updateMultiplier(new SimpleObject(mtuConfiguration.getUnit()));
    }

    public static void bindMultiplierSpinner(AppCompatSpinner spinner, SimpleObject multiplier, final InverseBindingListener oldMultiplier) {
        SimpleObject resetMultiplier = null;
        if (spinner.getAdapter() == null && multiplier != null) {
            resetMultiplier = multiplier;
        }

        spinner.setOnItemSelectedListener(new MultiplierSelectedListener(resetMultiplier, oldMultiplier));
        if (multiplier != null && !multiplier.equals(getSelectedSimpleObject(spinner))) {
            MtuSpinnerAdapter unitAdapter = ((MtuSpinnerAdapter) spinner.getAdapter());
            Integer newPosition = BaseSpinnerItemSelectedListener.findPosition(unitAdapter, multiplier);
            if (newPosition != null) {
                spinner.setSelection(newPosition);
            }
        }
    }

    /**
     * Positioning needs an adapter, which must be an MtuConfigurationPresenter. It first resolves
     * the configuration to its own entry, then searches by equals. When nothing matches, the
     * spinner falls back to position 0 and the absence is logged.
     */
    public static void bindConfigurationSpinner(AppCompatSpinner spinner, MtuConfiguration newConfig, InverseBindingListener oldConfig) {
        MtuConfiguration resetConfig = null;
        if (spinner.getAdapter() == null && newConfig != null) {
            resetConfig = newConfig;
        }
        spinner.setOnItemSelectedListener(new MtuConfigurationSelectedListener(resetConfig, oldConfig));
        if (newConfig != null && spinner.getAdapter() != null && !newConfig.equals(spinner.getSelectedItem())) {
            MtuConfiguration resolvedConfig = ((MtuConfigurationPresenter) spinner.getAdapter()).resolveConfiguration(newConfig);
            Integer newPosition = findConfigurationPosition((MtuConfigurationPresenter) spinner.getAdapter(), resolvedConfig);
            if (newPosition != null) {
                spinner.setSelection(newPosition);
            } else {
                spinner.setSelection(0);
            }
        }
    }

    /**
     * Casts whatever is selected, so the adapter must hold MtuConfiguration items; returns null
     * when nothing is selected.
     */
    public static MtuConfiguration getSelectedMtuConfiguration(AppCompatSpinner spinner) {
        return (MtuConfiguration) spinner.getSelectedItem();
    }

    /**
     * Linear search by equals; a null adapter, a null item or no match all log and return null.
     */
    private static Integer findConfigurationPosition(MtuConfigurationPresenter adapter, MtuConfiguration item) {
        if (adapter != null && item != null) {
            for (int i = 0; i < adapter.getCount(); i++) {
                MtuConfiguration configuration = adapter.getItem(i);
                if (configuration != null && configuration.equals(item)) {
                    return i;
                }
            }
        }
        AppLog.logInfo("BindingEncodedOutput", "MTU configuration not found in adapter: " + item);
        return null;
    }

    public void onRetryClicked(View view) {
        if (listenerRef.get() != null) {
            listenerRef.get().onRefreshRequested();
        }
    }

    public void onMultiplierClicked(View view) {
        if (listenerRef.get() != null) {
            listenerRef.get().onViewClicked(view);
        }
    }

    public interface MtuSpinnerListener {

        void onViewClicked(View view);

        void onMtuConfigurationSelected(MtuConfiguration mtuConfiguration);

        void onUnitSelected(String value);

        void onMultiplierSelected(String value);

        void onRefreshRequested();
    }

    /**
     * Each subclass turns a reported item into one listener call: getValue for unit and
     * multiplier, and a cast to MtuConfiguration for the configuration spinner.
     */
    private static class UnitSelectedListener extends BaseSpinnerItemSelectedListener {
        UnitSelectedListener(SpinnerItem pendingItem, InverseBindingListener listener) {
            super(pendingItem, listener);
        }

        @Override
        protected void onItemChanged(SpinnerItem item) {
            if (item != null && listenerRef.get() != null) {
                AppLog.logInfo("BindingEncodedOutput", "Unit changed to: " + item);
                listenerRef.get().onUnitSelected(item.getValue());
            }
        }
    }

    private static class MultiplierSelectedListener extends BaseSpinnerItemSelectedListener {
        MultiplierSelectedListener(SpinnerItem pendingItem, InverseBindingListener listener) {
            super(pendingItem, listener);
        }

        @Override
        protected void onItemChanged(SpinnerItem item) {
            if (item != null && MtuSpinnerBindings.listenerRef.get() != null) {
                AppLog.logInfo("BindingEncodedOutput", "Multiplier changed to: " + item);
                MtuSpinnerBindings.listenerRef.get().onMultiplierSelected(item.getValue());
            }
        }
    }

    private static class MtuConfigurationSelectedListener extends BaseSpinnerItemSelectedListener {
        MtuConfigurationSelectedListener(SpinnerItem pendingItem, InverseBindingListener listener) {
            super(pendingItem, listener);
        }

        @Override
        protected void onItemChanged(SpinnerItem item) {
            if (item != null && MtuSpinnerBindings.listenerRef.get() != null) {
                AppLog.logInfo("BindingEncodedOutput", "MTU Configuration changed to: " + item);
                MtuSpinnerBindings.listenerRef.get().onMtuConfigurationSelected((MtuConfiguration) item);
            }
        }
    }

    /**
     * A pending item exists only when the spinner was bound before it had an adapter. The first
     * selection event consumes it by moving the spinner to it and reports nothing. Every later
     * event first calls the InverseBindingListener so binding reads the selection back, then
     * passes the non-null selected item to onItemChanged.
     */
    private static abstract class BaseSpinnerItemSelectedListener implements AdapterView.OnItemSelectedListener {

        private SpinnerItem pendingItem;
        private InverseBindingListener listener;

        BaseSpinnerItemSelectedListener(SpinnerItem pendingItem, InverseBindingListener listener) {
            this.pendingItem = pendingItem;
            this.listener = listener;
        }

        @Override
        public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
            if (pendingItem != null) {
                // This branch casts the adapter to MtuSpinnerAdapter and the other branch casts it
                // to SpinnerItemAdapter, so every bound spinner's adapter must satisfy both casts.
                Integer newPosition = findPosition(((MtuSpinnerAdapter) parent.getAdapter()), pendingItem);
                if (newPosition != null) {
                    parent.setSelection(newPosition);
                }
                // Cleared even when the item was not found, so a pending item is tried only once.
                pendingItem = null;
            } else {
                if (listener != null) {
                    listener.onChange();
                }
                if (((SpinnerItemAdapter) parent.getAdapter()).getItem(position) != null) {
                    onItemChanged(((SpinnerItemAdapter) parent.getAdapter()).getItem(position));
                }
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }

        /**
         * Returns the first position whose non-null item equals the target, e.g. a target at
         * positions 2 and 5 gives 2; a null adapter, a null target or no match give null.
         */
        private static Integer findPosition(SpinnerItemAdapter adapter, SpinnerItem unit) {
            if (adapter != null && unit != null) {
                for (int i = 0; i < adapter.getCount(); i++) {
                    if (adapter.getItem(i) == null) {
                        continue;
                    }
                    SpinnerItem simpleObject = adapter.getItem(i);
                    if (simpleObject != null && simpleObject.equals(unit)) {
                        return i;
                    }
                }
            }
            return null;
        }

        abstract void onItemChanged(SpinnerItem item);
    }
}
