/*
 * Keeps the progress dialog views in step with a ProgressViewModel. Bits 0 to 3 of a dirty mask
 * mark changes in the four LiveData fields, bit 0x10 marks a new view model and bit 0x20 a full
 * refresh. Setters and field callbacks set bits and request a rebind. executeBindings then takes
 * and clears the mask under the lock and updates only the views whose bits are set.
 */
package com.selvomex.readyapp.databinding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.adapters.TextViewBindingAdapter;

import com.selvomex.readyapp.ui.dialogs.viewmodel.ProgressViewModel;

/**
 * Binds ProgressViewModel: its four LiveData fields (slots 0 to 3) and the plain subtitle fields.
 */
public class FragmentProgressBinding extends ProgressFragmentBinding {
    /**
     * Starts with every bit set, though the constructor's invalidateAll replaces it with 0x20.
     */
    private long mDirtyFlags = -1L;

    public FragmentProgressBinding(DataBindingComponent bindingComponent, View root) {
        // Maps five views: index 0 is the root LinearLayout, 1 to 3 are TextViews and 4 is the
        // ProgressBar.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 5, null, null));
    }

    private FragmentProgressBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Four local fields, matching the LiveData slots that onFieldChange accepts.
        super(bindingComponent, root, 4, (TextView) bindings[1], (TextView) bindings[2], (TextView) bindings[3],
                (ProgressBar) bindings[4]);
        ((LinearLayout) bindings[0]).setTag(null);
        // Clears the view tags once the views have been looked up.
        titleText.setTag(null);
        messageText.setTag(null);
        subtitleText.setTag(null);
        progressBar.setTag(null);
        setRootTag(root);
        // Schedules the first full binding pass.
        invalidateAll();
    }

    @Override
    public void setViewModel(ProgressViewModel viewModel) {
        this.mViewModel = viewModel;
        synchronized (this) {
            // Every mask in executeBindings includes 0x10, so a new view model refreshes all
            // views.
            mDirtyFlags |= 0x10L;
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
            // Assigns rather than ORs, since 0x20 alone already triggers every update block.
            mDirtyFlags = 0x20L;
        }
        requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Only slots 0 to 3 are LiveData registrations; any other id is ignored and returns false.
        if (localFieldId >= 0 && localFieldId < 4) {
            synchronized (this) {
                // Slot n sets bit 1 << n; for example, slot 2 (indeterminate) sets 0x4.
                mDirtyFlags |= 1L << localFieldId;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags;
        synchronized (this) {
            dirtyFlags = mDirtyFlags;
            // Cleared inside the lock, so changes that arrive during the pass set fresh bits for
            // the next rebind.
            mDirtyFlags = 0;
        }
        ProgressViewModel viewModel = mViewModel;
        // 0x31 is the title bit 0x1 plus 0x10 and 0x20; the next blocks use 0x2, 0x4 and 0x8 the
        // same way for message, indeterminate and progress.
        if ((dirtyFlags & 0x31L) != 0) {
            // Moves the observer to the current model's LiveData, or drops it when there is no
            // model.
            updateLiveDataRegistration(0, viewModel != null ? viewModel.title : null);
            TextViewBindingAdapter.setText(titleText, viewModel != null ? viewModel.title.getValue() : null);
        }
        if ((dirtyFlags & 0x32L) != 0) {
            updateLiveDataRegistration(1, viewModel != null ? viewModel.message : null);
            TextViewBindingAdapter.setText(messageText, viewModel != null ? viewModel.message.getValue() : null);
        }
        if ((dirtyFlags & 0x34L) != 0) {
            updateLiveDataRegistration(2, viewModel != null ? viewModel.indeterminate : null);
            // safeUnbox turns a null value into false here, and into 0 for the progress below.
            progressBar.setIndeterminate(viewModel != null && safeUnbox(viewModel.indeterminate.getValue()));
        }
        if ((dirtyFlags & 0x38L) != 0) {
            updateLiveDataRegistration(3, viewModel != null ? viewModel.progress : null);
            progressBar.setProgress(viewModel != null ? safeUnbox(viewModel.progress.getValue()) : 0);
        }
        // The subtitle fields are plain fields, not LiveData, so they refresh only on a new view
        // model or a full invalidate; with no model the subtitle is hidden.
        if ((dirtyFlags & 0x30L) != 0) {
            TextViewBindingAdapter.setText(subtitleText, viewModel != null ? viewModel.subtitle : null);
            subtitleText.setVisibility(viewModel != null ? viewModel.subtitleVisibility : View.GONE);
        }
    }
}
