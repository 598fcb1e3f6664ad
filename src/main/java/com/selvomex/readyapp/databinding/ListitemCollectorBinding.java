/*
 * Binds one collector row. The constructor maps the row's views, clears their binding tags and
 * forces a first bind. setViewModel marks the row dirty and requests a rebind, and executeBindings
 * then copies iconResId, unitName and dbmLabel into the views. The dirty word is read and reset
 * under the binding's lock, so a change that arrives during a bind is kept for the next one. No
 * field is observed, so later changes inside the view model show only after another setViewModel
 * or invalidateAll.
 */
package com.selvomex.readyapp.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.TextViewBindingAdapter;

import com.selvomex.readyapp.ui.installation.mtu.ui.amiinstallmtu.settings.CollectorItemViewModel;

/**
 * One row of the collectors list: signal icon, unit name and dBm label of a CollectorItemViewModel.
 */
public class ListitemCollectorBinding extends ViewDataBinding {
    public final ImageView iconImage;
    public final TextView unitText;
    public final TextView dbmText;
    private CollectorItemViewModel mViewModel;
    /**
     * Bit 0x1 means a new view model and 0x2 a full invalidation. Starting at -1 keeps
     * hasPendingBindings true until the constructor's invalidateAll sets the word to 0x2.
     */
    private long mDirtyFlags = -1L;

    public ListitemCollectorBinding(DataBindingComponent bindingComponent, View root) {
        // mapBindings is asked for 4 slots: index 0 is the root LinearLayout, and 1 to 3 are the
        // icon, unit and dBm views.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 4, null, null));
    }

    private ListitemCollectorBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0);
        ((LinearLayout) bindings[0]).setTag(null);
        this.iconImage = (ImageView) bindings[1];
        this.unitText = (TextView) bindings[2];
        this.dbmText = (TextView) bindings[3];
        iconImage.setTag(null);
        unitText.setTag(null);
        dbmText.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    public void setViewModel(CollectorItemViewModel viewModel) {
        this.mViewModel = viewModel;
        synchronized (this) {
            mDirtyFlags |= 0x1L;
        }
        requestRebind();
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
        CollectorItemViewModel viewModel = mViewModel;
        // Either bit triggers the copy. With a null view model nothing is written, so the views
        // keep whatever they showed before.
        if ((dirtyFlags & 0x3L) != 0 && viewModel != null) {
            CollectorItemViewModel.setImageResource(iconImage, viewModel.iconResId);
            TextViewBindingAdapter.setText(unitText, viewModel.unitName);
            TextViewBindingAdapter.setText(dbmText, viewModel.dbmLabel);
        }
    }
}
