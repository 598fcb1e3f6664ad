/*
 * Binds a view model's six LiveData fields to the layout in both directions. LiveData changes set
 * bits in mDirtyFlags, and executeBindings later reads the flagged values and pushes them into the
 * views. Three InverseBindingListeners copy text the user changed back into the view model. Local
 * field ids 0 to 5 tie each LiveData to one onFieldChange branch and one
 * updateLiveDataRegistration slot, so the switch, the bit each handler sets and the registration
 * id must stay in step. Flag access is synchronized on the binding, and each executeBindings pass
 * consumes the flags once.
 */
package com.selvomex.readyapp.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.InverseBindingListener;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.TextViewBindingAdapter;
import androidx.lifecycle.MutableLiveData;

import com.selvomex.readyapp.BR;
import com.selvomex.readyapp.R;
import com.selvomex.readyapp.ui.installation.mtu.ui.amiinstallmtu.settings.MtuInstallState;

public class AmiInstallMtuBindingImpl2 extends MtuInformationBinding  {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // Maps the three icon view ids to slots 7, 8 and 9 of the array built by mapBindings,
        // which is where the private constructor picks those ImageViews up for the superclass.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.iv_meter_icon, 7);
        sViewsWithIds.put(R.id.iv_meter_address_icon, 8);
        sViewsWithIds.put(R.id.iv_gateway_icon, 9);
    }
    // views
    @NonNull
    private final TextView mTitleTextView;
    @NonNull
    private final TextView mSubtitleTextView;
    // inverse bindings: write the view's text back to the view model
    private InverseBindingListener nameButtonandroidTextAttrChanged = new InverseBindingListener() {
        @Override
        public void onChange() {
            // Inverse of viewModel.secondaryText.setValue(Object): from view text to property
            java.lang.String nameButtonTextToString = TextViewBindingAdapter.getTextString(nameButton);
            // Runs from the text watcher attached in executeBindings and drops the edit if the
            // view model or its secondaryText is null. Otherwise setValue fires field 0, which
            // rebinds nameButton. TextViewBindingAdapter.setText skips text that is already equal,
            // so the round trip stops there.
            MtuInstallState viewModel = AmiInstallMtuBindingImpl2.this.viewModel;
            boolean viewModelJavaLangObjectNull = (viewModel) != (null);
            if (viewModelJavaLangObjectNull) {
                MutableLiveData<java.lang.String> viewModelSecondaryText1 = viewModel.secondaryText;

                boolean viewModelSecondaryTextJavaLangObjectNull = (viewModelSecondaryText1) != (null);
                if (viewModelSecondaryTextJavaLangObjectNull) {
                    viewModelSecondaryText1.setValue(nameButtonTextToString);
                }
            }
        }
    };
    private InverseBindingListener addressTextandroidTextAttrChanged = new InverseBindingListener() {
        @Override
        public void onChange() {
            // Inverse of viewModel.tertiaryText.setValue(Object): from view text to property
            java.lang.String addressTextTextToString = TextViewBindingAdapter.getTextString(addressText);
            // Same pattern for addressText: the text goes into tertiaryText and returns through
            // field 5.
            MtuInstallState viewModel = AmiInstallMtuBindingImpl2.this.viewModel;
            boolean viewModelJavaLangObjectNull = (viewModel) != (null);
            if (viewModelJavaLangObjectNull) {
                MutableLiveData<java.lang.String> viewModelTertiaryText = viewModel.tertiaryText;

                boolean viewModelTertiaryTextJavaLangObjectNull = (viewModelTertiaryText) != (null);
                if (viewModelTertiaryTextJavaLangObjectNull) {
                    viewModelTertiaryText.setValue(addressTextTextToString);
                }
            }
        }
    };
    private InverseBindingListener confirmCheckBoxandroidCheckedAttrChanged = new InverseBindingListener() {
        @Override
        public void onChange() {
            // Inverse of viewModel.primaryText.setValue(Object): from view text to property
            java.lang.String confirmCheckBoxTextToString = TextViewBindingAdapter.getTextString(confirmCheckBox);
            // Attached as a text watcher, so this follows the checkbox's text rather than its
            // checked state, and writes that text into primaryText (field 1).
            MtuInstallState viewModel = AmiInstallMtuBindingImpl2.this.viewModel;
            boolean viewModelJavaLangObjectNull = (viewModel) != (null);
            if (viewModelJavaLangObjectNull) {
                MutableLiveData<java.lang.String> viewModelPrimaryText1 = viewModel.primaryText;

                boolean viewModelPrimaryTextJavaLangObjectNull = (viewModelPrimaryText1) != (null);
                if (viewModelPrimaryTextJavaLangObjectNull) {
                    viewModelPrimaryText1.setValue(confirmCheckBoxTextToString);
                }
            }
        }
    };

    // bits 0-5: observed live data fields, bit 6: view model, bit 7: text watchers need to be set
    private long mDirtyFlags = -1L;
    /**
     * mapBindings walks the root view and fills a 10-slot array with the views found by tag or by
     * the ids in sViewsWithIds; the private constructor unpacks that array.
     */
    public AmiInstallMtuBindingImpl2(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 10, sIncludes, sViewsWithIds));
    }
    private AmiInstallMtuBindingImpl2(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // 6 is the count of observed local fields, matching ids 0 to 5 in onFieldChange and
        // updateLiveDataRegistration.
        super(bindingComponent, root, 6
            , (ConstraintLayout) bindings[3]
            , (TextView) bindings[6]
            , (ImageView) bindings[9]
            , (ImageView) bindings[8]
            , (ImageView) bindings[7]
            , (TextView) bindings[5]
            , (LinearLayout) bindings[0]
            , (TextView) bindings[4]
            );
        // Clears the binding tags mapBindings used to find these views; setRootTag then marks the
        // root so the binding can be looked up from it.
        this.primaryButton.setTag(null);
        this.nameButton.setTag(null);
        this.mTitleTextView = (TextView) bindings[1];
        this.mTitleTextView.setTag(null);
        this.mSubtitleTextView = (TextView) bindings[2];
        this.mSubtitleTextView.setTag(null);
        this.addressText.setTag(null);
        this.secondaryText.setTag(null);
        this.confirmCheckBox.setTag(null);
        setRootTag(root);
        // Sets bit 7, so the first executeBindings pass binds every value and attaches the text
        // watchers.
        invalidateAll();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // True while any bit is set, including the pass the constructor schedules.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Assigning 0x80 alone is enough, because every mask tested in executeBindings
                // contains it. For example, 0x80 & 0xc1 is nonzero, so all six values are rebound
                // and the watchers are attached again.
                mDirtyFlags = 128L;
        }
        requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // localFieldId is the slot passed to updateLiveDataRegistration. Returning true makes the
        // base class request a rebind. False (an unknown id, or a fieldId other than BR._all)
        // ignores the event.
        switch (localFieldId) {
            case 0 :
                return onNameChanged((MutableLiveData<java.lang.String>) object, fieldId);
            case 1 :
                return onConfirmChanged((MutableLiveData<java.lang.String>) object, fieldId);
            case 2 :
                return onSubtitleVisibilityChanged((MutableLiveData<java.lang.Integer>) object, fieldId);
            case 3 :
                return onPrimaryVisibilityChanged((MutableLiveData<java.lang.Integer>) object, fieldId);
            case 4 :
                return onTitleVisibilityChanged((MutableLiveData<java.lang.Integer>) object, fieldId);
            case 5 :
                return onAddressChanged((MutableLiveData<java.lang.String>) object, fieldId);
        }
        return false;
    }
    /**
     * Slot 0 (secondaryText) sets 0x1, which drives nameButton's text; LiveData observers report
     * changes as BR._all.
     */
    private boolean onNameChanged(MutableLiveData<java.lang.String> ViewModelSecondaryText, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }
    /**
     * Slot 1 (primaryText) sets 0x2, which drives confirmCheckBox's text.
     */
    private boolean onConfirmChanged(MutableLiveData<java.lang.String> ViewModelPrimaryText, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }
    /**
     * Slot 2 (secondaryVisibility) sets 0x4, which drives mSubtitleTextView's visibility.
     */
    private boolean onSubtitleVisibilityChanged(MutableLiveData<java.lang.Integer> ViewModelSecondaryVisibility, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x4L;
            }
            return true;
        }
        return false;
    }
    /**
     * Slot 3 (tertiaryVisibility) sets 0x8, which drives primaryButton's visibility.
     */
    private boolean onPrimaryVisibilityChanged(MutableLiveData<java.lang.Integer> ViewModelTertiaryVisibility, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x8L;
            }
            return true;
        }
        return false;
    }
    /**
     * Slot 4 (primaryVisibility) sets 0x10, which drives mTitleTextView's visibility.
     */
    private boolean onTitleVisibilityChanged(MutableLiveData<java.lang.Integer> ViewModelPrimaryVisibility, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x10L;
            }
            return true;
        }
        return false;
    }
    /**
     * Slot 5 (tertiaryText) sets 0x20, which drives addressText's text.
     */
    private boolean onAddressChanged(MutableLiveData<java.lang.String> ViewModelTertiaryText, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x20L;
            }
            return true;
        }
        return false;
    }

    @Override
    public void setViewModel(@Nullable MtuInstallState ViewModel) {
        this.viewModel = ViewModel;
        synchronized(this) {
            // Bit 6 makes every block in executeBindings re-read the new view model's LiveData and
            // move the observers to it. Bit 7 is not set, so the text watchers from the first pass
            // stay in place.
            mDirtyFlags |= 0x40L;
        }
        notifyPropertyChanged(14);
        super.requestRebind();
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Taking and clearing the flags under the lock means a change that arrives during binding
        // sets fresh bits and schedules another pass instead of being lost.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        MtuInstallState viewModel = this.viewModel;
        // These defaults apply when the view model or a LiveData is null: null text, and
        // visibility 0, which is View.VISIBLE.
        java.lang.String viewModelSecondaryTextGet = null;
        java.lang.String viewModelPrimaryTextGet = null;
        java.lang.String viewModelTertiaryTextGet = null;
        int viewModelSecondaryVisibilityGet = 0;
        int viewModelTertiaryVisibilityGet = 0;
        int viewModelPrimaryVisibilityGet = 0;

        // 0xff covers all eight bits. Each inner mask is the field's own bit plus 0xc0 (view model
        // replaced or full invalidate), for example 0xc1 = 0x80 | 0x40 | 0x01.
        if ((dirtyFlags & 0xffL) != 0) {

            if ((dirtyFlags & 0xc1L) != 0) {
                MutableLiveData<java.lang.String> viewModelSecondaryText = null;
                if (viewModel != null) {
                    viewModelSecondaryText = viewModel.secondaryText;
                }
                // Registering with the current LiveData moves the observer when the view model
                // changes. With a null view model the slot is registered with null, so nothing is
                // observed.
                updateLiveDataRegistration(0, viewModelSecondaryText);
                if (viewModelSecondaryText != null) {
                    viewModelSecondaryTextGet = viewModelSecondaryText.getValue();
                }
            }
            if ((dirtyFlags & 0xc2L) != 0) {
                MutableLiveData<java.lang.String> viewModelPrimaryText = null;
                if (viewModel != null) {
                    viewModelPrimaryText = viewModel.primaryText;
                }
                updateLiveDataRegistration(1, viewModelPrimaryText);
                if (viewModelPrimaryText != null) {
                    viewModelPrimaryTextGet = viewModelPrimaryText.getValue();
                }
            }
            if ((dirtyFlags & 0xc4L) != 0) {
                MutableLiveData<java.lang.Integer> viewModelSecondaryVisibility = null;
                if (viewModel != null) {
                    viewModelSecondaryVisibility = viewModel.secondaryVisibility;
                }
                updateLiveDataRegistration(2, viewModelSecondaryVisibility);
                // safeUnbox turns a null Integer into 0, so an unset visibility shows the view.
                viewModelSecondaryVisibilityGet = safeUnbox(viewModelSecondaryVisibility != null ? viewModelSecondaryVisibility.getValue() : null);
            }
            if ((dirtyFlags & 0xc8L) != 0) {
                MutableLiveData<java.lang.Integer> viewModelTertiaryVisibility = null;
                if (viewModel != null) {
                    viewModelTertiaryVisibility = viewModel.tertiaryVisibility;
                }
                updateLiveDataRegistration(3, viewModelTertiaryVisibility);
                viewModelTertiaryVisibilityGet = safeUnbox(viewModelTertiaryVisibility != null ? viewModelTertiaryVisibility.getValue() : null);
            }
            if ((dirtyFlags & 0xd0L) != 0) {
                MutableLiveData<java.lang.Integer> viewModelPrimaryVisibility = null;
                if (viewModel != null) {
                    viewModelPrimaryVisibility = viewModel.primaryVisibility;
                }
                updateLiveDataRegistration(4, viewModelPrimaryVisibility);
                viewModelPrimaryVisibilityGet = safeUnbox(viewModelPrimaryVisibility != null ? viewModelPrimaryVisibility.getValue() : null);
            }
            if ((dirtyFlags & 0xe0L) != 0) {
                MutableLiveData<java.lang.String> viewModelTertiaryText = null;
                if (viewModel != null) {
                    viewModelTertiaryText = viewModel.tertiaryText;
                }
                updateLiveDataRegistration(5, viewModelTertiaryText);
                if (viewModelTertiaryText != null) {
                    viewModelTertiaryTextGet = viewModelTertiaryText.getValue();
                }
            }
        }
        // Each view is touched only when its own bit, bit 6 or bit 7 was set in the snapshot.
        if ((dirtyFlags & 0xc8L) != 0) {
            this.primaryButton.setVisibility(viewModelTertiaryVisibilityGet);
        }
        if ((dirtyFlags & 0xc1L) != 0) {
            TextViewBindingAdapter.setText(this.nameButton, viewModelSecondaryTextGet);
        }
        // Only bit 7, set by invalidateAll, attaches the watchers; a new view model alone does not
        // attach them again.
        if ((dirtyFlags & 0x80L) != 0) {
            TextViewBindingAdapter.setTextWatcher(nameButton, null, null, null, nameButtonandroidTextAttrChanged);
            TextViewBindingAdapter.setTextWatcher(addressText, null, null, null, addressTextandroidTextAttrChanged);
            TextViewBindingAdapter.setTextWatcher(confirmCheckBox, null, null, null, confirmCheckBoxandroidCheckedAttrChanged);
        }
        if ((dirtyFlags & 0xd0L) != 0) {
            this.mTitleTextView.setVisibility(viewModelPrimaryVisibilityGet);
        }
        if ((dirtyFlags & 0xc4L) != 0) {
            this.mSubtitleTextView.setVisibility(viewModelSecondaryVisibilityGet);
        }
        if ((dirtyFlags & 0xe0L) != 0) {
            TextViewBindingAdapter.setText(this.addressText, viewModelTertiaryTextGet);
        }
        if ((dirtyFlags & 0xc2L) != 0) {
            TextViewBindingAdapter.setText(this.confirmCheckBox, viewModelPrimaryTextGet);
        }
    }
}
