/*
 * Connects the three spinners and two buttons of an install screen to an MtuSpinnerBindings view
 * model in both directions. The setters and the observable change callbacks OR bits into
 * dirtyFlags and request a rebind; executeBindings takes and clears those bits under the lock,
 * re-reads only what the bits name, and pushes adapters, selections and click listeners onto the
 * views. Selection changes come back through three InverseBindingListeners, which read the
 * spinner's current item through MtuSpinnerBindings helpers and store it in the matching
 * ObservableField. Local field ids 0, 1 and 2 are the multiplierLive, mtuConfigurationLive and
 * unitLive fields registered during each rebind.
 */
package com.selvomex.readyapp.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSpinner;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.InverseBindingListener;
import androidx.databinding.ObservableField;
import androidx.databinding.ViewDataBinding;

import com.selvomex.readyapp.R;
import com.selvomex.readyapp.ui.installation.mtu.ui.amiinstallmtu.model.MtuConfiguration;
import com.selvomex.readyapp.ui.installation.mtu.ui.amiinstallmtu.model.SimpleObject;
import com.selvomex.readyapp.ui.installation.mtu.ui.amiinstallmtu.model.MtuSpinnerAdapter;
import com.selvomex.readyapp.ui.installation.mtu.ui.amiinstallmtu.settings.MtuSpinnerBindings;

public class AmiInstallMtuBinding3 extends AmiInstallMtuBaseBinding {

    /**
     * Views that carry no bound expression are found by id and placed in slots 6 to 12 of the
     * 13-entry bindings array. Slots 0 to 5 are the root ScrollView, the spinners and the buttons,
     * whose tags the constructor clears.
     */
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.amiinstallmtu, 6);
        sViewsWithIds.put(R.id.title, 7);
        sViewsWithIds.put(R.id.title_ruler, 8);
        sViewsWithIds.put(R.id.configuration_title, 9);
        sViewsWithIds.put(R.id.resolution_title, 10);
        sViewsWithIds.put(R.id.unit_title, 11);
        sViewsWithIds.put(R.id.filler, 12);
    }
    /**
     * Root view at slot 0; it is held only so its tag can be cleared.
     */
    private final ScrollView mboundView0;
    // listeners
    private SecondaryClickListener secondaryClickListener;
    /**
     * Both click listeners are created on the first rebind that has a view model and are then
     * reused, pointed at the current view model each time.
     */
    private PrimaryClickListener primaryClickListener;
    // Inverse binding listeners writing the spinner selections back to the view model
    private  InverseBindingListener configurationListener = new  InverseBindingListener() {
        @Override
        public void onChange() {
            // Inverse of getSelectedMtuConfiguration(configurationSpinner)
            MtuConfiguration vmMtuConfigurationLiveGetValue1 = MtuSpinnerBindings.getSelectedMtuConfiguration(configurationSpinner);
            // viewModel
            MtuSpinnerBindings viewModel = AmiInstallMtuBinding3.this.viewModel;
            // viewModel != null
            boolean viewModelJavaLangObjectNull = false;
            // viewModel.mtuConfigurationLive
            ObservableField<MtuConfiguration> vmMtuConfigurationLive = null;
            // viewModel.mtuConfigurationLive == null
            boolean vmMtuConfigurationLiveJavaLangObjectNull = false;

            // A change arriving before setViewModel, or while mtuConfigurationLive is null, is
            // dropped instead of throwing.
            viewModelJavaLangObjectNull = (viewModel) != (null);
            if (viewModelJavaLangObjectNull) {

                vmMtuConfigurationLive = viewModel.mtuConfigurationLive;

                vmMtuConfigurationLiveJavaLangObjectNull = (vmMtuConfigurationLive) == (null);
                if (!vmMtuConfigurationLiveJavaLangObjectNull) {

                    vmMtuConfigurationLive.set(vmMtuConfigurationLiveGetValue1);
                }
            }
        }
    };
    /**
     * Copies the resolutionSpinner selection, read with getSelectedUnit, into viewModel.unitLive,
     * the same field executeBindings feeds back into that spinner.
     */
    private  InverseBindingListener resolutionListener = new  InverseBindingListener() {
        @Override
        public void onChange() {
            // Inverse of getSelectedUnit(resolutionSpinner)
            SimpleObject vmUnitLiveGetValue1 = MtuSpinnerBindings.getSelectedUnit(resolutionSpinner);
            // viewModel
            MtuSpinnerBindings viewModel = AmiInstallMtuBinding3.this.viewModel;
            // viewModel != null
            boolean viewModelJavaLangObjectNull = false;
            // viewModel.unitLive
            ObservableField<SimpleObject> vmUnitLive = null;
            // viewModel.unitLive == null
            boolean vmUnitLiveJavaLangObjectNull = false;

            viewModelJavaLangObjectNull = (viewModel) != (null);
            if (viewModelJavaLangObjectNull) {

                vmUnitLive = viewModel.unitLive;

                vmUnitLiveJavaLangObjectNull = (vmUnitLive) == (null);
                if (!vmUnitLiveJavaLangObjectNull) {

                    vmUnitLive.set(vmUnitLiveGetValue1);
                }
            }
        }
    };
    /**
     * Copies the unitSpinner selection, read with getSelectedMultiplier, into
     * viewModel.multiplierLive, the field executeBindings feeds back into that spinner.
     */
    private  InverseBindingListener unitListener = new  InverseBindingListener() {
        @Override
        public void onChange() {
            // Inverse of getSelectedMultiplier(unitSpinner)
            SimpleObject vmMultiplierLiveGetValue1 = MtuSpinnerBindings.getSelectedMultiplier(unitSpinner);
            // viewModel
            MtuSpinnerBindings viewModel = AmiInstallMtuBinding3.this.viewModel;
            // viewModel != null
            boolean viewModelJavaLangObjectNull = false;
            // viewModel.multiplierLive
            ObservableField<SimpleObject> vmMultiplierLive = null;
            // viewModel.multiplierLive == null
            boolean vmMultiplierLiveJavaLangObjectNull = false;

            viewModelJavaLangObjectNull = (viewModel) != (null);
            if (viewModelJavaLangObjectNull) {

                vmMultiplierLive = viewModel.multiplierLive;

                vmMultiplierLiveJavaLangObjectNull = (vmMultiplierLive) == (null);
                if (!vmMultiplierLiveJavaLangObjectNull) {

                    vmMultiplierLive.set(vmMultiplierLiveGetValue1);
                }
            }
        }
    };

    public AmiInstallMtuBinding3(DataBindingComponent bindingComponent, View root) {
        // mapBindings walks the inflated tree once and returns a 13-slot array of views, indexed
        // as in the private constructor.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 13, sIncludes, sViewsWithIds));
    }
    private AmiInstallMtuBinding3(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The local field count of 3 reserves registration slots for the three ObservableFields.
        // Slot 1 is the configuration spinner, 3 the resolution spinner, 4 the unit spinner, 2 the
        // navigation button and 5 the action button.
        super(bindingComponent, root, 3
            , (ConstraintLayout) bindings[6]
            , (ImageButton) bindings[2]
            , (Button) bindings[5]
            , (AppCompatSpinner) bindings[1]
            , (TextView) bindings[9]
            , (View) bindings[12]
            , (AppCompatSpinner) bindings[3]
            , (TextView) bindings[10]
            , (TextView) bindings[7]
            , (View) bindings[8]
            , (AppCompatSpinner) bindings[4]
            , (TextView) bindings[11]
            );
        this.navigationButton.setTag(null);
        this.actionButton.setTag(null);
        this.configurationSpinner.setTag(null);
        this.mboundView0 = (ScrollView) bindings[0];
        this.mboundView0.setTag(null);
        this.resolutionSpinner.setTag(null);
        this.unitSpinner.setTag(null);
        setRootTag(root);
        // invalidateAll sets only the 0x80 bit, and every mask in executeBindings includes it, so
        // the first pass binds every view.
        invalidateAll();
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // The flags are copied and zeroed inside the lock, so a setter or field change racing with
        // this pass sets fresh bits for the next pass instead of being wiped out.
        synchronized(this) {
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }
        // read unitItems
        MtuSpinnerAdapter unitItemsField0 = this.unitItems;
        // read spinnerAdapter
        SpinnerAdapter spinnerAdapterField0 = this.spinnerAdapter;
        // viewModel
        MtuSpinnerBindings viewModelField0 = this.viewModel;
        // read resolutionItems
        MtuSpinnerAdapter resolutionItemsField0 = this.resolutionItems;
        // viewModel.unitLive.get()
        SimpleObject vmUnitLiveGetValue1 = null;
        // viewModel.multiplierLive.get()
        SimpleObject vmMultiplierLiveGetValue1 = null;
        // viewModel.mtuConfigurationLive.get()
        MtuConfiguration vmMtuConfigurationLiveGetValue = null;
        // listener calling viewModel.onRetryClicked
        View.OnClickListener secondaryClickListenerValue = null;
        // listener calling viewModel.onMultiplierClicked
        View.OnClickListener primaryClickListenerValue = null;

        // 0xa7 covers invalidateAll (0x80), viewModel (0x20) and the three observable fields (0x4,
        // 0x2, 0x1); adapter-only changes such as setUnitItems (0x8) skip this block.
        if ((dirtyFlags & 0xa7L) != 0) {
                // Runs for invalidateAll, a new view model or a multiplierLive change. With
                // dirtyFlags 0x01, 0x01 & 0xa1 is non-zero, so this field is re-read, while the
                // 0xa2 and 0xa4 tests fail and the other two fields are not.
                if ((dirtyFlags & 0xa1L) != 0) {
                    ObservableField<SimpleObject> vmMultiplierLive = null;
                        if(viewModelField0 != null) {
                            // read viewModel.multiplierLive
                            vmMultiplierLive = viewModelField0.multiplierLive;
                        }
                    // Points the observer in local slot 0 at the current multiplierLive, so a
                    // later set() on that field reaches onFieldChange case 0.
                    updateRegistration(0, vmMultiplierLive);

                    if (vmMultiplierLive != null) {
                        // read viewModel.multiplierLive.get()
                        vmMultiplierLiveGetValue1 = vmMultiplierLive.get();
                    }
                }
                if ((dirtyFlags & 0xa2L) != 0) {
                    ObservableField<MtuConfiguration> vmMtuConfigurationLive = null;
                        if(viewModelField0 != null) {
                            // read viewModel.mtuConfigurationLive
                            vmMtuConfigurationLive = viewModelField0.mtuConfigurationLive;
                        }
                    // Same for mtuConfigurationLive in slot 1.
                    updateRegistration(1, vmMtuConfigurationLive);

                    if (vmMtuConfigurationLive != null) {
                        // read viewModel.mtuConfigurationLive.get()
                        vmMtuConfigurationLiveGetValue = vmMtuConfigurationLive.get();
                    }
                }
                // With a null view model both listener values stay null, so the buttons below lose
                // their click listeners.
                if ((dirtyFlags & 0xa0L) != 0 && viewModelField0 != null) {
                    if (secondaryClickListener == null) {
                        secondaryClickListener = new SecondaryClickListener();
                    }
                    secondaryClickListenerValue = secondaryClickListener.withViewModel(viewModelField0);
                    if (primaryClickListener == null) {
                        primaryClickListener = new PrimaryClickListener();
                    }
                    primaryClickListenerValue = primaryClickListener.withViewModel(viewModelField0);
                }
                if ((dirtyFlags & 0xa4L) != 0) {
                    ObservableField<SimpleObject> vmUnitLive = null;
                        if(viewModelField0 != null) {
                            // read viewModel.unitLive
                            vmUnitLive = viewModelField0.unitLive;
                        }
                    updateRegistration(2, vmUnitLive);

                    if (vmUnitLive != null) {
                        // read viewModel.unitLive.get()
                        vmUnitLiveGetValue1 = vmUnitLive.get();
                    }
                }
        }
        if ((dirtyFlags & 0xa0L) != 0) {
            // The navigation button calls onMultiplierClicked and the action button onRetryClicked
            // on the view model.
            this.navigationButton.setOnClickListener(primaryClickListenerValue);
            this.actionButton.setOnClickListener(secondaryClickListenerValue);
        }
        // Adapters are set before the selection bindings below, so when both bits are dirty the
        // selection is applied to the adapter set in this same pass.
        if ((dirtyFlags & 0x90L) != 0) {
            this.configurationSpinner.setAdapter(spinnerAdapterField0);
        }
        if ((dirtyFlags & 0xa2L) != 0) {
            // Passes the configuration value and configurationListener, the reverse path back into
            // mtuConfigurationLive.
            MtuSpinnerBindings.bindConfigurationSpinner(this.configurationSpinner, vmMtuConfigurationLiveGetValue, configurationListener);
        }
        if ((dirtyFlags & 0xc0L) != 0) {
            this.resolutionSpinner.setAdapter(resolutionItemsField0);
        }
        // resolutionSpinner shows unitLive through bindMultiplierSpinner, paired with
        // resolutionListener, which writes unitLive.
        if ((dirtyFlags & 0xa4L) != 0) {
            MtuSpinnerBindings.bindMultiplierSpinner(this.resolutionSpinner, vmUnitLiveGetValue1, resolutionListener);
        }
        if ((dirtyFlags & 0x88L) != 0) {
            this.unitSpinner.setAdapter(unitItemsField0);
        }
        // unitSpinner shows multiplierLive through bindUnitSpinner, paired with unitListener,
        // which writes multiplierLive.
        if ((dirtyFlags & 0xa1L) != 0) {
            MtuSpinnerBindings.bindUnitSpinner(this.unitSpinner, vmMultiplierLiveGetValue1, unitListener);
        }
    }

    @Override
    public boolean hasPendingBindings() {
        // True while any flag is set, including between a setter call and the next
        // executeBindings.
        synchronized(this) {
            return dirtyFlags != 0;
        }
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Overwrites rather than ORs the flags; the single 0x80 bit is enough because
                // every mask tested in executeBindings contains it.
                this.dirtyFlags = 0x80L;
        }
        requestRebind();
    }

    /**
     * Local ids 0, 1 and 2 are the slots used by updateRegistration in executeBindings. Returning
     * true tells ViewDataBinding the binding is dirty, so it schedules a rebind.
     */
    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                return onUnitChanged((ObservableField<SimpleObject>) object, fieldId);
            case 1 :
                return onConfigurationChanged((ObservableField<MtuConfiguration>) object, fieldId);
            case 2 :
                return onResolutionChanged((ObservableField<SimpleObject>) object, fieldId);
        }
        return false;
    }
    /**
     * Handles local field 0, which holds multiplierLive, and sets its bit 0x1. Only fieldId 0
     * counts as a change; any other id returns false and schedules nothing.
     */
    private boolean onUnitChanged(ObservableField<SimpleObject> ViewModelMultiplierLive, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    dirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }
    /**
     * Local field 1, mtuConfigurationLive, bit 0x2.
     */
    private boolean onConfigurationChanged(ObservableField<MtuConfiguration> ViewModelMtuConfigurationLive, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    dirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }
    /**
     * Local field 2, unitLive, bit 0x4, which re-reads only the resolutionSpinner selection.
     */
    private boolean onResolutionChanged(ObservableField<SimpleObject> ViewModelUnitLive, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    dirtyFlags |= 0x4L;
            }
            return true;
        }
        return false;
    }

    /**
     * Bit 0x20 is in the 0xa7, 0xa1, 0xa2, 0xa4 and 0xa0 masks. A new view model therefore
     * re-reads and re-registers all three fields and rebuilds both click listeners, while the
     * adapters are left alone.
     */
    @Override
    public void setViewModel(MtuSpinnerBindings viewModel) {
        this.viewModel = viewModel;
        synchronized(this) {
            dirtyFlags |= 0x20L;
        }
        notifyPropertyChanged(2);
        super.requestRebind();
    }
    /**
     * Bit 0x40 only resets the resolutionSpinner adapter (mask 0xc0).
     */
    @Override
    public void setResolutionItems(MtuSpinnerAdapter ResolutionItems) {
        this.resolutionItems = ResolutionItems;
        synchronized(this) {
            dirtyFlags |= 0x40L;
        }
        notifyPropertyChanged(8);
        super.requestRebind();
    }
    /**
     * Bit 0x8 only resets the unitSpinner adapter (mask 0x88).
     */
    @Override
    public void setUnitItems(MtuSpinnerAdapter UnitItems) {
        this.unitItems = UnitItems;
        synchronized(this) {
            dirtyFlags |= 0x8L;
        }
        notifyPropertyChanged(9);
        super.requestRebind();
    }
    /**
     * Bit 0x10 only resets the configurationSpinner adapter (mask 0x90); getSpinnerAdapter returns
     * this value.
     */
    @Override
    public void setSpinnerAdapter(SpinnerAdapter SpinnerAdapter) {
        this.spinnerAdapter = SpinnerAdapter;
        synchronized(this) {
            dirtyFlags |= 0x10L;
        }
        notifyPropertyChanged(7);
        super.requestRebind();
    }

    // dirty flag
    private  long dirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): viewModel.multiplierLive
        flag 1 (0x2L): viewModel.mtuConfigurationLive
        flag 2 (0x4L): viewModel.unitLive
        flag 3 (0x8L): unitItems
        flag 4 (0x10L): spinnerAdapter
        flag 5 (0x20L): viewModel
        flag 6 (0x40L): resolutionItems
        flag 7 (0x80L): null
    flag mapping end*/

    public static class PrimaryClickListener implements View.OnClickListener {
        private MtuSpinnerBindings value;

        /**
         * Stores the view model and returns this, or null when the view model is null, so the
         * result can go straight to setOnClickListener and clear the listener.
         */
        public PrimaryClickListener withViewModel(MtuSpinnerBindings value) {
            this.value = value;
            return value == null ? null : this;
        }

        @Override
        public void onClick(View view) {
            // value is non-null here because executeBindings only calls withViewModel, and so only
            // installs this listener, with a non-null view model.
            this.value.onMultiplierClicked(view);
        }
    }

    /**
     * Same pattern as PrimaryClickListener, but it calls onRetryClicked and is installed on
     * actionButton.
     */
    public static class SecondaryClickListener implements View.OnClickListener {
        private MtuSpinnerBindings value;

        public SecondaryClickListener withViewModel(MtuSpinnerBindings value) {
            this.value = value;
            return value == null ? null : this;
        }

        @Override
        public void onClick(View view) {
            this.value.onRetryClicked(view);
        }
    }
}
