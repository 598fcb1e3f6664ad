/*
 * Copies the plain fields of an OkCancelViewModel into a dialog button bar: two button labels, the
 * message and title text views, a hint text, and the visibility of the cancel button and action
 * layout. Nothing here observes the view model, so onFieldChange always returns false and the
 * views change only after setViewModel or invalidateAll. Editing a field on the same view model
 * object shows nothing until setViewModel is called again. Each pass applies every value at once,
 * since one bit pair (0x1 viewModel, 0x2 invalidateAll) gates all of them.
 */
package com.selvomex.readyapp.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.TextViewBindingAdapter;

import com.selvomex.readyapp.R;
import com.selvomex.readyapp.ui.dialogs.viewmodel.OkCancelViewModel;

public class ButtonBarBinding extends ButtonBarBaseBinding {

    private static final ViewDataBinding.IncludedLayouts sIncludes;
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new SparseIntArray();
        // Only the buttons layout is located by id; it gets slot 7 of the 8-entry bindings array
        // and has no bound value.
        sViewsWithIds.put(R.id.buttons, 7);
    }
    private final ConstraintLayout rootLayout;
    /**
     * Shows viewModel.neutralText; kept here because the base class has no field for it.
     */
    private final TextView hintView;

    public ButtonBarBinding(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 8, sIncludes, sViewsWithIds));
    }
    private ButtonBarBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // No local fields are registered. Slot 6 is the cancel button, 5 confirm, 3 the action
        // layout, 2 the message view and 1 the title view.
        super(bindingComponent, root, 0
            , (Button) bindings[6]
            , (Button) bindings[5]
            , (LinearLayout) bindings[7]
            , (LinearLayout) bindings[3]
            , (TextView) bindings[2]
            , (TextView) bindings[1]
            );
        this.cancelButton.setTag(null);
        this.confirmButton.setTag(null);
        this.actionLayout.setTag(null);
        this.rootLayout = (ConstraintLayout) bindings[0];
        this.rootLayout.setTag(null);
        this.hintView = (TextView) bindings[4];
        this.hintView.setTag(null);
        this.primaryTextView.setTag(null);
        this.secondaryTextView.setTag(null);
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
        int viewModelCancelVisibility = 0;
        int viewModelNeutralVisibility = 0;
        java.lang.String viewModelTitle = null;
        java.lang.String viewModelNeutralText = null;
        java.lang.String viewModelMessage = null;
        java.lang.String viewModelOkText = null;
        java.lang.String viewModelCancelText = null;
        int androidDatabindingViewDatBindingSafeUnboxViewModelNeutralVisibility = 0;
        int androidDatabindingViewDatBindingSafeUnboxViewModelCancelVisibility = 0;
        OkCancelViewModel viewModel = this.viewModel;

        if ((dirtyFlags & 0x3L) != 0) {

            // With a null view model every text stays null and both visibilities stay 0, which is
            // View.VISIBLE, so the cancel button and action layout show with empty text.
            if(viewModel != null) {
                // read viewModel.cancelVisibility
                viewModelCancelVisibility = viewModel.cancelVisibility;
                // read viewModel.title
                viewModelTitle = viewModel.title;
                // read viewModel.neutralText
                viewModelNeutralText = viewModel.neutralText;
                // read viewModel.message
                viewModelMessage = viewModel.message;
                // read viewModel.okText
                viewModelOkText = viewModel.okText;
                // read viewModel.cancelText
                viewModelCancelText = viewModel.cancelText;
                // read viewModel.neutralVisibility
                viewModelNeutralVisibility = viewModel.neutralVisibility;
            }

                // read androidx.databinding.ViewDataBinding.safeUnbox(viewModel.neutralVisibility)
                androidDatabindingViewDatBindingSafeUnboxViewModelNeutralVisibility = ViewDataBinding.safeUnbox(viewModelNeutralVisibility);
                // read androidx.databinding.ViewDataBinding.safeUnbox(viewModel.cancelVisibility)
                androidDatabindingViewDatBindingSafeUnboxViewModelCancelVisibility = ViewDataBinding.safeUnbox(viewModelCancelVisibility);
        }
        // secondaryTextView receives the title and primaryTextView the message; the action layout
        // follows neutralVisibility while the hint shows neutralText.
        if ((dirtyFlags & 0x3L) != 0) {
            this.cancelButton.setVisibility(androidDatabindingViewDatBindingSafeUnboxViewModelCancelVisibility);
            TextViewBindingAdapter.setText(this.cancelButton, viewModelCancelText);
            TextViewBindingAdapter.setText(this.confirmButton, viewModelOkText);
            this.actionLayout.setVisibility(androidDatabindingViewDatBindingSafeUnboxViewModelNeutralVisibility);
            TextViewBindingAdapter.setText(this.hintView, viewModelNeutralText);
            TextViewBindingAdapter.setText(this.primaryTextView, viewModelMessage);
            TextViewBindingAdapter.setText(this.secondaryTextView, viewModelTitle);
        }
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            return dirtyFlags != 0;
        }
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Sets bit 0x2, which the 0x3 masks in executeBindings include, so the next pass
                // reapplies every value.
                this.dirtyFlags = 0x2L;
        }
        requestRebind();
    }

    /**
     * Has no case because the local field count is 0, so no observable is ever registered.
     */
    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            default:
            return false;
        }
    }

    /**
     * Bit 0x1 is the only trigger besides invalidateAll for re-reading the view model's fields.
     */
    @Override
    public void setViewModel(OkCancelViewModel viewModel) {
        this.viewModel = viewModel;
        synchronized(this) {
            dirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(14);
        super.requestRebind();
    }

    // dirty flag
    private  long dirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): viewModel
        flag 1 (0x2L): null
    flag mapping end*/
}
