/*
 * Concrete binding for the setup-finished layout. The constructor takes five mapped views, clears
 * their tags and schedules a full bind, and setViewModel flags a rebind. executeBindings then
 * pushes the label, the first button's enabled state and all three click handlers. No field is
 * observed, so later changes inside the view model show only after another setViewModel or
 * invalidateAll.
 */
package com.selvomex.readyapp.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.adapters.TextViewBindingAdapter;

import com.selvomex.readyapp.ui.installation.mtu.ui.amiinstallmtu.settings.ActionViewModel;

/**
 * Shows the view model's label; the buttons call its click handlers and are enabled with it.
 */
public class MtuAmiSetupFinishedBinding2 extends MtuAmiSetupFinishedBinding {
    private long mDirtyFlags = -1L;

    public MtuAmiSetupFinishedBinding2(DataBindingComponent bindingComponent, View root) {
        // Five slots: the root LinearLayout at 0, then the label and the three buttons at 1 to 4.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 5, null, null));
    }

    private MtuAmiSetupFinishedBinding2(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0, (TextView) bindings[1], (Button) bindings[2], (Button) bindings[3], (Button) bindings[4]);
        ((LinearLayout) bindings[0]).setTag(null);
        labelText.setTag(null);
        firstButton.setTag(null);
        secondButton.setTag(null);
        thirdButton.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void setViewModel(ActionViewModel viewModel) {
        this.mViewModel = viewModel;
        synchronized (this) {
            mDirtyFlags |= 0x1L;
        }
        requestRebind();
    }

    @Override
    public void setListener(ActionViewModel.ActionListener listener) {
        this.mListener = listener;
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            return mDirtyFlags != 0;
        }
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags;
        synchronized (this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        final ActionViewModel viewModel = mViewModel;
        // Runs on either bit (0x1 for a new view model, 0x2 for invalidateAll), so the first bind
        // always happens, even with a null view model.
        if ((dirtyFlags & 0x3L) != 0) {
            TextViewBindingAdapter.setText(labelText, viewModel != null ? viewModel.label : null);
            // A null view model disables firstButton. The second and third buttons' enabled state
            // is never touched here.
            boolean enabled = viewModel != null && viewModel.enabled;
            firstButton.setEnabled(enabled);
            // Each lambda captures the final local viewModel, so a click goes to the view model of
            // the last bind. When the view model is null the listener is removed.
            firstButton.setOnClickListener(viewModel == null ? null : v -> viewModel.onFirstClicked(v));
            secondButton.setOnClickListener(viewModel == null ? null : v -> viewModel.onSecondClicked(v));
            thirdButton.setOnClickListener(viewModel == null ? null : v -> viewModel.onThirdClicked(v));
        }
    }
}
