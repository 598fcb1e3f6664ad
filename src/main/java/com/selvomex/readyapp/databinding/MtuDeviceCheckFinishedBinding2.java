/*
 * Concrete binding for the device-check result row. The constructor maps seven views and
 * setViewModel flags a rebind. executeBindings copies the selected state, title, count label and
 * button visibility from ConfigGroupViewModel and wires the edit and delete clicks to it. Nothing
 * is observed, so changes inside the view model appear only after setViewModel or invalidateAll.
 * The collectors ListView gets no binding at all.
 */
package com.selvomex.readyapp.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.adapters.CompoundButtonBindingAdapter;
import androidx.databinding.adapters.TextViewBindingAdapter;

import com.selvomex.readyapp.R;
import com.selvomex.readyapp.ui.installation.mtu.ui.amiinstallmtu.settings.ConfigGroupViewModel;

/**
 * Binds the configuration group row to ConfigGroupViewModel; the collectors list is found by id
 * and filled by the fragment.
 */
public class MtuDeviceCheckFinishedBinding2 extends MtuDeviceCheckFinishedBinding {
    /**
     * Lists views that have an id but no binding expression. mapBindings places the collectors
     * ListView at index 6 through this table.
     */
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();
    static {
        sViewsWithIds.put(R.id.collectors_list_view, 6);
    }
    private long mDirtyFlags = -1L;

    public MtuDeviceCheckFinishedBinding2(DataBindingComponent bindingComponent, View root) {
        // Seven slots: the root at 0; the checkbox, title, count, edit and delete at 1 to 5; and
        // the ListView at 6.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 7, null, sViewsWithIds));
    }

    private MtuDeviceCheckFinishedBinding2(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0, (CheckBox) bindings[1], (TextView) bindings[2], (TextView) bindings[3],
                (Button) bindings[4], (Button) bindings[5], (ListView) bindings[6]);
        ((LinearLayout) bindings[0]).setTag(null);
        // The ListView is not cleared here, because it was found by id rather than by a binding
        // tag.
        selectedCheck.setTag(null);
        titleText.setTag(null);
        countText.setTag(null);
        editButton.setTag(null);
        deleteButton.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void setViewModel(ConfigGroupViewModel viewModel) {
        this.mViewModel = viewModel;
        synchronized (this) {
            mDirtyFlags |= 0x1L;
        }
        requestRebind();
    }

    @Override
    public void setListener(ConfigGroupViewModel.ConfigGroupListener listener) {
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
        final ConfigGroupViewModel viewModel = mViewModel;
        // Either bit (0x1 for a new view model, 0x2 for invalidateAll) rebinds the whole row.
        if ((dirtyFlags & 0x3L) != 0) {
            CompoundButtonBindingAdapter.setChecked(selectedCheck, viewModel != null && viewModel.selected);
            TextViewBindingAdapter.setText(titleText, viewModel != null ? viewModel.title : null);
            TextViewBindingAdapter.setText(countText, viewModel != null ? viewModel.countLabel : null);
            // With a null view model the checkbox is unchecked, the texts are null and both
            // buttons are GONE. Edit and delete share one value: a viewModel.visibility of
            // View.VISIBLE shows both together.
            int visibility = viewModel != null ? viewModel.visibility : View.GONE;
            editButton.setVisibility(visibility);
            deleteButton.setVisibility(visibility);
            // The click listeners capture the final viewModel of this bind and are removed when it
            // is null.
            editButton.setOnClickListener(viewModel == null ? null : v -> viewModel.onEditClicked(v));
            deleteButton.setOnClickListener(viewModel == null ? null : v -> viewModel.onDeleteClicked(v));
        }
    }
}
