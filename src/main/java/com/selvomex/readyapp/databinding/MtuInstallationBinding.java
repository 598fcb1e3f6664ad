/*
 * Binds an MTU installation screen that includes the mtu_information and mtu_communication
 * layouts, showing or hiding the root container and the communication include from two
 * LiveData<Integer> visibilities on a ViewToggleState. The LiveData are watched through
 * updateLiveDataRegistration, which uses the lifecycle owner, and setLifecycleOwner passes the
 * same owner to both child bindings. Every executeBindings pass first updates its own two
 * visibilities as the dirty bits require, then runs the pending bindings of both children.
 * hasPendingBindings and invalidateAll likewise reach into the children.
 */
package com.selvomex.readyapp.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;

import com.selvomex.readyapp.R;
import com.selvomex.readyapp.ui.installation.mtu.ui.amiinstallmtu.settings.ViewToggleState;

public class MtuInstallationBinding extends MtuInstallationBaseBinding {

    private static final ViewDataBinding.IncludedLayouts sIncludes;
    private static final SparseIntArray sViewsWithIds;
    static {
        // The root (slot 0) includes mtu_information at slot 2 and mtu_communication at slot 3 of
        // the 4-entry bindings array; with sViewsWithIds null, no view is located by id alone.
        sIncludes = new ViewDataBinding.IncludedLayouts(4);
        sIncludes.setIncludes(0, new String[] {"mtu_information", "mtu_communication"},
                        new int[] {2, 3},
                        new int[] {R.layout.mtu_information, R.layout.mtu_communication});
        sViewsWithIds = null;
    }
    private final ConstraintLayout rootLayout;
    /**
     * Registration slots for onFieldChange: 0 and 1 are the child bindings, and 2 and 3 the
     * visibility LiveData; their count matches the 4 passed to the superclass.
     */
    private static final int LOCAL_FIELD_MTU_INFORMATION = 0;
    private static final int LOCAL_FIELD_MTU_COMMUNICATION = 1;
    private static final int LOCAL_FIELD_SECONDARY_VISIBILITY = 2;
    private static final int LOCAL_FIELD_PRIMARY_VISIBILITY = 3;

    public MtuInstallationBinding(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 4, MtuInstallationBinding.sIncludes, sViewsWithIds));
    }
    private MtuInstallationBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Slot 1 is the FrameLayout, slot 3 the communication binding and slot 2 the information
        // binding.
        super(bindingComponent, root, 4
            , (FrameLayout) bindings[1]
            , (com.selvomex.readyapp.databinding.MtuCommunicationBinding) bindings[3]
            , (com.selvomex.readyapp.databinding.MtuInformationBinding) bindings[2]
            );
        this.rootContainer.setTag(null);
        this.rootLayout = (ConstraintLayout) bindings[0];
        this.rootLayout.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }
        int vmSecondaryVisibilityAndroidDatabindingViewDataBindingSafeUnboxViewModelSecondaryVisibility1 = 0;
        java.lang.Integer viewModelSecondaryVisibilityGetValue = null;
        int viewModelPrimaryVisibilityAndroidDatabindingViewDataBindingSafeUnboxViewModelPrimaryVisibility1 = 0;
        ViewToggleState viewModel = this.viewModel;
        // read viewModel.primaryVisibility
        LiveData<java.lang.Integer> viewModelPrimaryVisibility = null;
        // read viewModel.secondaryVisibility
        LiveData<java.lang.Integer> viewModelSecondaryVisibility = null;
        // read viewModel.primaryVisibility.getValue()
        java.lang.Integer viewModelPrimaryVisibilityGetValue = null;

        // 0x3c covers invalidateAll (0x20), viewModel (0x10) and both LiveData (0x8, 0x4); a
        // change reported by a child binding (0x1 or 0x2) reads nothing here.
        if ((dirtyFlags & 0x3cL) != 0) {

                if ((dirtyFlags & 0x34L) != 0) {
                        if(viewModel != null) {
                            // read viewModel.secondaryVisibility
                            viewModelSecondaryVisibility = viewModel.secondaryVisibility;
                        }
                    // Observes secondaryVisibility in slot 2, so a new value reaches
                    // onSecondaryVisibilityChanged; a null view model hands this call null.
                    updateLiveDataRegistration(2, viewModelSecondaryVisibility);

                    // safeUnbox below turns a missing view model or an unset value into 0, which
                    // is View.VISIBLE, so the communication include then shows.
                    if (viewModelSecondaryVisibility != null) {
                        // read viewModel.secondaryVisibility.getValue()
                        viewModelSecondaryVisibilityGetValue = viewModelSecondaryVisibility.getValue();
                    }

                    // read androidx.databinding.ViewDataBinding.safeUnbox(viewModel.secondaryVisibility.getValue())
                    vmSecondaryVisibilityAndroidDatabindingViewDataBindingSafeUnboxViewModelSecondaryVisibility1 = ViewDataBinding.safeUnbox(viewModelSecondaryVisibilityGetValue);
                }
                if ((dirtyFlags & 0x38L) != 0) {
                        if(viewModel != null) {
                            // read viewModel.primaryVisibility
                            viewModelPrimaryVisibility = viewModel.primaryVisibility;
                        }
                    // Slot 3 tracks primaryVisibility the same way, with the same 0 (View.VISIBLE)
                    // fallback.
                    updateLiveDataRegistration(3, viewModelPrimaryVisibility);

                    if (viewModelPrimaryVisibility != null) {
                        // read viewModel.primaryVisibility.getValue()
                        viewModelPrimaryVisibilityGetValue = viewModelPrimaryVisibility.getValue();
                    }

                    // read androidx.databinding.ViewDataBinding.safeUnbox(viewModel.primaryVisibility.getValue())
                    viewModelPrimaryVisibilityAndroidDatabindingViewDataBindingSafeUnboxViewModelPrimaryVisibility1 = ViewDataBinding.safeUnbox(viewModelPrimaryVisibilityGetValue);
                }
        }
        // rootContainer follows primaryVisibility; the information include's visibility is not
        // bound.
        if ((dirtyFlags & 0x38L) != 0) {
            this.rootContainer.setVisibility(viewModelPrimaryVisibilityAndroidDatabindingViewDataBindingSafeUnboxViewModelPrimaryVisibility1);
        }
        // Only the root view of the communication include is hidden or shown; its own bindings are
        // untouched.
        if ((dirtyFlags & 0x34L) != 0) {
            this.mtuCommunication.getRoot().setVisibility(vmSecondaryVisibilityAndroidDatabindingViewDataBindingSafeUnboxViewModelSecondaryVisibility1);
        }
        // The children run on every pass, even one with no own flags, after this binding's views
        // are set.
        ViewDataBinding.executeBindingsOn(mtuInformation);
        ViewDataBinding.executeBindingsOn(mtuCommunication);
    }

    @Override
    public void setLifecycleOwner(LifecycleOwner lifecycleOwner) {
        // Forwards the owner to both child bindings so they observe with the same lifecycle as
        // this one.
        super.setLifecycleOwner(lifecycleOwner);
        mtuInformation.setLifecycleOwner(lifecycleOwner);
        mtuCommunication.setLifecycleOwner(lifecycleOwner);
    }
    @Override
    public boolean hasPendingBindings() {
        // Own flags are checked first under the lock, then each child outside it; any pending
        // child makes the whole tree pending.
        synchronized(this) {
            if (dirtyFlags != 0) {
                return true;
            }
        }
        if (mtuInformation.hasPendingBindings()) {
            return true;
        }
        if (mtuCommunication.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x20 is in every mask of executeBindings, and the children are invalidated too,
                // so the next pass redraws the whole tree.
                this.dirtyFlags = 0x20L;
        }
        mtuInformation.invalidateAll();
        mtuCommunication.invalidateAll();
        requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Dispatches by the registration slots named by the constants above; any other id returns
        // false.
        switch (localFieldId) {
            case LOCAL_FIELD_MTU_INFORMATION :
                return onMtuInformationChanged((com.selvomex.readyapp.databinding.MtuInformationBinding) object, fieldId);
            case LOCAL_FIELD_MTU_COMMUNICATION :
                return onMtuCommunicationChanged((com.selvomex.readyapp.databinding.MtuCommunicationBinding) object, fieldId);
            case LOCAL_FIELD_SECONDARY_VISIBILITY :
                return onSecondaryVisibilityChanged((androidx.lifecycle.MutableLiveData<java.lang.Integer>) object, fieldId);
            case LOCAL_FIELD_PRIMARY_VISIBILITY :
                return onPrimaryVisibilityChanged((androidx.lifecycle.MutableLiveData<java.lang.Integer>) object, fieldId);
        }
        return false;
    }
    /**
     * A child change sets 0x1 (0x2 for communication). No mask in executeBindings tests those
     * bits, so they only make the binding pending and schedule a pass in which the children run.
     */
    private boolean onMtuInformationChanged(com.selvomex.readyapp.databinding.MtuInformationBinding MtuInformation, int fieldId) {
        switch (fieldId) {
            case 0: {
                synchronized(this) {
                        this.dirtyFlags |= 0x1L;
                }
                return true;
            }
        }
        return false;
    }
    private boolean onMtuCommunicationChanged(com.selvomex.readyapp.databinding.MtuCommunicationBinding MtuCommunication, int fieldId) {
        switch (fieldId) {
            case 0: {
                synchronized(this) {
                        this.dirtyFlags |= 0x2L;
                }
                return true;
            }
        }
        return false;
    }
    /**
     * secondaryVisibility sets 0x4, which re-reads only that value (mask 0x34).
     */
    private boolean onSecondaryVisibilityChanged(androidx.lifecycle.MutableLiveData<java.lang.Integer> ViewModelSecondaryVisibility, int fieldId) {
        switch (fieldId) {
            case 0: {
                synchronized(this) {
                        this.dirtyFlags |= 0x4L;
                }
                return true;
            }
        }
        return false;
    }
    /**
     * primaryVisibility sets 0x8, which is re-read under mask 0x38.
     */
    private boolean onPrimaryVisibilityChanged(androidx.lifecycle.MutableLiveData<java.lang.Integer> ViewModelPrimaryVisibility, int fieldId) {
        switch (fieldId) {
            case 0: {
                synchronized(this) {
                        this.dirtyFlags |= 0x8L;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Bit 0x10 is in both 0x34 and 0x38, so both LiveData are re-read and re-registered on the new
     * view model.
     */
    @Override
    public void setViewModel(ViewToggleState viewModel) {
        this.viewModel = viewModel;
        synchronized(this) {
            dirtyFlags |= 0x10L;
        }
        notifyPropertyChanged(14);
        super.requestRebind();
    }

    // dirty flag
    private  long dirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): mtuInformation
        flag 1 (0x2L): mtuCommunication
        flag 2 (0x4L): viewModel.secondaryVisibility
        flag 3 (0x8L): viewModel.primaryVisibility
        flag 4 (0x10L): viewModel
        flag 5 (0x20L): null
    flag mapping end*/
}
