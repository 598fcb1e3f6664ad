/*
 * Binds an ObservableFormViewModel to a settings layout through Android data binding. The
 * constructor maps the inflated views into a 14-slot array, hands them to the inherited view
 * fields, creates the checkbox's two-way callback and marks everything dirty. Observable changes
 * and setViewModel set bits in dirtyFlags. The library later calls executeBindings, which clears
 * those bits and refreshes only the views they cover. Three nested handler classes forward clicks
 * and checked changes to the current view model.
 */
package com.selvomex.readyapp.databinding;

import android.view.View;

import androidx.databinding.ObservableBoolean;

import com.selvomex.readyapp.R;

/**
 * Fields such as primaryButton, nameButton, addressText, secondaryText, confirmCheckBox and
 * viewModel come from AmiInstallMtuBinding4.
 */
public class AmiInstallMtuBindingImpl extends AmiInstallMtuBinding4 {

    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // Maps layout ids of views without binding expressions to their slot in the array
        // mapBindings fills; slots 0 to 5 are taken by the views that carry expressions.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.icon, 6);
        sViewsWithIds.put(R.id.finished_text, 7);
        sViewsWithIds.put(R.id.content, 8);
        sViewsWithIds.put(R.id.meter_serial_number_label, 9);
        sViewsWithIds.put(R.id.encoded_output_id_label, 10);
        sViewsWithIds.put(R.id.override_label, 11);
        sViewsWithIds.put(R.id.override_sub_label, 12);
        sViewsWithIds.put(R.id.filler, 13);
    }
    // views
    private final android.widget.ScrollView scrollView;
    // variables
    private SwitchCheckHandler switchHandler;
    private ViewClickHandler clickHandler;
    private ButtonClickHandler buttonHandler;
    private final androidx.databinding.InverseBindingListener overrideCallback;
    /**
     * Holds one bit per observable plus bit 3 for a full refresh, as the flag mapping after
     * executeBindings lists; -1 sets every bit until the constructor's invalidateAll narrows it to
     * 0x8.
     */
    private long dirtyFlags = -1L;

    public AmiInstallMtuBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root) {
        // mapBindings walks the root and fills an array of 14 slots, indexes 0 to 13, using
        // sViewsWithIds for views without expressions.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 14, sIncludes, sViewsWithIds));
    }
    private AmiInstallMtuBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The 3 is the local field count, one registration slot each for viewModel, status and
        // overrideState, matching the ids used by updateRegistration and onFieldChange.
        super(bindingComponent, root, 3
            , (android.widget.Button) bindings[4]
            , (android.widget.Button) bindings[5]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[8]
            , (android.widget.TextView) bindings[2]
            , (android.widget.TextView) bindings[10]
            , (android.view.View) bindings[13]
            , (android.widget.TextView) bindings[7]
            , (android.widget.ImageView) bindings[6]
            , (android.widget.TextView) bindings[1]
            , (android.widget.TextView) bindings[9]
            , (android.widget.CheckBox) bindings[3]
            , (android.widget.TextView) bindings[11]
            , (android.widget.TextView) bindings[12]
            );
        this.primaryButton.setTag(null);
        this.nameButton.setTag(null);
        this.addressText.setTag(null);
        this.scrollView = (android.widget.ScrollView) bindings[0];
        this.scrollView.setTag(null);
        this.secondaryText.setTag(null);
        this.confirmCheckBox.setTag(null);
        // Links the root view to this binding after the view tags above have been cleared.
        setRootTag(root);
        // listeners
        this.overrideCallback = new androidx.databinding.InverseBindingListener() {
            @Override
            public void onChange() {
                // Inverse of viewModel.overrideState
                boolean overrideGetValue = confirmCheckBox.isChecked();
                // viewModel
                com.selvomex.readyapp.ui.installation.mtu.ui.amiinstallmtu.settings.ObservableFormViewModel viewModel = AmiInstallMtuBindingImpl.this.viewModel;
                // viewModel != null
                boolean viewModelJavaLangObjectNull = false;
                // viewModel.overrideState
                ObservableBoolean viewModelOverrideState = null;
                // viewModel.overrideState != null
                boolean viewModelOverrideStateJavaLangObjectNull = false;



                viewModelJavaLangObjectNull = (viewModel) != (null);
                if (viewModelJavaLangObjectNull) {
                    // Writes to the same checkedState field that the forward pass reads back into
                    // confirmCheckBox.
                    viewModelOverrideState = viewModel.checkedState;

                    viewModelOverrideStateJavaLangObjectNull = (viewModelOverrideState) != (null);
                    if (viewModelOverrideStateJavaLangObjectNull) {




                        viewModelOverrideState.set(overrideGetValue);
                    }
                }
            }
        };
        // Marks all bindings dirty so the first executeBindings pass fills every view.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
                // Assigns rather than ORs, since bit 3 alone reaches every block; each mask in
                // executeBindings includes 0x8, for example 0x8 & 0xb = 0x8.
                dirtyFlags = 0x8L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            // Any set bit counts as pending, including one set by a change that has not been bound
            // yet.
            if (dirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // localFieldId is the slot given to updateRegistration: 0 for the view model, 1 for
        // status, 2 for override state. Returning true asks the library to rebind.
        switch (localFieldId) {
            case 0 :
                return onChangeViewModel((com.selvomex.readyapp.ui.installation.mtu.ui.amiinstallmtu.settings.ObservableFormViewModel) object, fieldId);
            case 1 :
                return onChangeStatus((ObservableBoolean) object, fieldId);
            case 2 :
                return onChangeOverrideState((ObservableBoolean) object, fieldId);
        }
        return false;
    }
    private boolean onChangeViewModel(com.selvomex.readyapp.ui.installation.mtu.ui.amiinstallmtu.settings.ObservableFormViewModel ViewModel, int fieldId) {
        // Only field id 0, the whole-object change, marks the view model dirty; other property ids
        // return false and cause no rebind.
        if (fieldId == 0) {
            synchronized(this) {
                    dirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeStatus(ObservableBoolean status, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    dirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeOverrideState(ObservableBoolean overrideState, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    dirtyFlags |= 0x4L;
            }
            return true;
        }
        return false;
    }

    @Override
    public void setViewModel(com.selvomex.readyapp.ui.installation.mtu.ui.amiinstallmtu.settings.ObservableFormViewModel ViewModel) {
        // Moves the slot 0 observer to the new view model before storing it, so changes on the old
        // object stop marking this binding dirty.
        updateRegistration(0, ViewModel);
        this.viewModel = ViewModel;
        synchronized(this) {
            dirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(5);
        // Schedules executeBindings rather than running it immediately.
        super.requestRebind();
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Takes and clears the flags under the lock, so a change that arrives during this pass
        // sets fresh bits for the next one.
        synchronized(this) {
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }
        java.lang.String viewModelAdvancedLabel = null;
        android.view.View.OnClickListener viewModelSettingsCancel = null;
        android.view.View.OnClickListener viewModelSubmitClick = null;
        android.widget.CompoundButton.OnCheckedChangeListener viewModelCheckedChanged = null;
        java.lang.String viewModelAdvancedSubLabel = null;
        ObservableBoolean viewModelStatus = null;
        ObservableBoolean viewModelOverrideState2 = null;
        com.selvomex.readyapp.ui.installation.mtu.ui.amiinstallmtu.settings.ObservableFormViewModel viewModel = this.viewModel;
        boolean viewModelStatusgetValue = false;
        boolean viewModelOverrideState2getValue = false;

        // 0x9 covers a new view model or a full refresh; the two texts and the three listeners
        // depend only on the view model reference.
        if ((dirtyFlags & 0x9L) != 0) {
            if (viewModel != null) {
                // read viewModel.advancedLabel
                viewModelAdvancedLabel = viewModel.firstText;
                // read viewModel.advancedSubLabel
                viewModelAdvancedSubLabel = viewModel.secondText;
                // read viewModel::onSubmitClick
                viewModelSubmitClick = (((clickHandler == null) ? (clickHandler = new ViewClickHandler()) : clickHandler).bind(viewModel));
            }

            if (viewModel != null) {
                // read viewModel::onCheckedChanged
                viewModelCheckedChanged = (((switchHandler == null) ? (switchHandler = new SwitchCheckHandler()) : switchHandler).bind(viewModel));
                // read viewModel::onCancelClick
                viewModelSettingsCancel = (((buttonHandler == null) ? (buttonHandler = new ButtonClickHandler()) : buttonHandler).bind(viewModel));
            }
        }
        // 0xb adds the status bit. Example: only status changes, so flags are 0x2; 0x2 & 0xb = 0x2
        // refreshes nameButton's enabled state, while 0x2 & 0x9 and 0x2 & 0xd are 0, leaving
        // texts, listeners and the checkbox untouched.
        if ((dirtyFlags & 0xbL) != 0) {

                if (viewModel != null) {
                    // read viewModel.status
                    viewModelStatus = viewModel.checkedChanged;
                }
                // Re-registers slot 1 on the current status observable, or on null when there is
                // no view model, so onChangeStatus tracks the right object.
                updateRegistration(1, viewModelStatus);

                // With no view model or status the value stays false, so nameButton ends up
                // disabled.
                if (viewModelStatus != null) {
                    // read viewModel.status.get()
                    viewModelStatusgetValue = viewModelStatus.get();
                }
        }
        // 0xd adds the override bit and mirrors the status block for the checkbox state.
        if ((dirtyFlags & 0xdL) != 0) {

                if (viewModel != null) {
                    // read viewModel.overrideState
                    viewModelOverrideState2 = viewModel.checkedState;
                }
                updateRegistration(2, viewModelOverrideState2);

                if (viewModelOverrideState2 != null) {
                    // read viewModel.overrideState.get()
                    viewModelOverrideState2getValue = viewModelOverrideState2.get();
                }
        }
        if ((dirtyFlags & 0x9L) != 0) {

            // primaryButton triggers onCancelClick and nameButton triggers onSubmitClick.
            this.primaryButton.setOnClickListener(viewModelSettingsCancel);
            this.nameButton.setOnClickListener(viewModelSubmitClick);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.addressText, viewModelAdvancedSubLabel);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.secondaryText, viewModelAdvancedLabel);
            // Installs both listeners, so a user toggle reaches the view model's onCheckedChanged
            // and also pushes the new value back through overrideCallback.
            androidx.databinding.adapters.CompoundButtonBindingAdapter.setListeners(this.confirmCheckBox, viewModelCheckedChanged, overrideCallback);
        }
        if ((dirtyFlags & 0xbL) != 0) {

            this.nameButton.setEnabled(viewModelStatusgetValue);
        }
        if ((dirtyFlags & 0xdL) != 0) {

            // The adapter skips the call when the checkbox already shows this value, so the write
            // made by overrideCallback does not loop back into another change.
            androidx.databinding.adapters.CompoundButtonBindingAdapter.setChecked(this.confirmCheckBox, viewModelOverrideState2getValue);
        }
    }
    /* flag mapping
        flag 0 (0x1L): viewModel
        flag 1 (0x2L): status
        flag 2 (0x4L): overrideState
        flag 3 (0x8L): null
    flag mapping end*/

    public static class SwitchCheckHandler implements android.widget.CompoundButton.OnCheckedChangeListener {
        /**
         * Set by bind. onCheckedChanged uses it without a null check because bind returns null for
         * a null view model, so the handler is not installed then.
         */
        private com.selvomex.readyapp.ui.installation.mtu.ui.amiinstallmtu.settings.ObservableFormViewModel viewModel;

        public SwitchCheckHandler bind(com.selvomex.readyapp.ui.installation.mtu.ui.amiinstallmtu.settings.ObservableFormViewModel viewModel) {
            this.viewModel = viewModel;
            return (viewModel == null) ? null: this;
        }

        @Override
        public void onCheckedChanged(android.widget.CompoundButton arg0, boolean arg1) {
            viewModel.onCheckedChanged(arg0, arg1);
        }
    }

    public static class ButtonClickHandler implements android.view.View.OnClickListener {
        private com.selvomex.readyapp.ui.installation.mtu.ui.amiinstallmtu.settings.ObservableFormViewModel viewModel;

        public ButtonClickHandler bind(com.selvomex.readyapp.ui.installation.mtu.ui.amiinstallmtu.settings.ObservableFormViewModel viewModel) {
            this.viewModel = viewModel;
            return (viewModel == null) ? null: this;
        }

        @Override
        public void onClick(android.view.View arg0) {
            // This handler is installed on primaryButton.
            viewModel.onCancelClick(arg0);
        }
    }

    public static class ViewClickHandler implements android.view.View.OnClickListener {
        private com.selvomex.readyapp.ui.installation.mtu.ui.amiinstallmtu.settings.ObservableFormViewModel viewModel;

        public ViewClickHandler bind(com.selvomex.readyapp.ui.installation.mtu.ui.amiinstallmtu.settings.ObservableFormViewModel viewModel) {
            this.viewModel = viewModel;
            return (viewModel == null) ? null: this;
        }

        @Override
        public void onClick(android.view.View arg0) {
            // This handler is installed on nameButton, whose enabled state follows the status
            // observable.
            viewModel.onSubmitClick(arg0);
        }
    }
}
