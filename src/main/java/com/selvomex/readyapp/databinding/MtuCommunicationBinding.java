/*
 * Binds the communication panel to the LiveData fields of an MtuFormState. executeBindings reads
 * each field through read, which also registers it in its own slot, 0 to 8. When a registered
 * LiveData changes, onFieldChange sets that slot's dirty bit and the binding reruns. Every run
 * rebinds all views and click handlers from the current view model, whichever bit was set.
 */
package com.selvomex.readyapp.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.TextViewBindingAdapter;
import androidx.lifecycle.LiveData;

import com.selvomex.readyapp.ui.installation.mtu.ui.amiinstallmtu.settings.MtuFormState;

/**
 * The MTU communication panel bound to MtuFormState: serial and version with the first action
 * (first visibility), the retry action (second), the message texts (third) and the busy indicator
 * (fourth). Each LiveData field owns one registration slot.
 */
public class MtuCommunicationBinding extends ViewDataBinding {
    /**
     * Nine observed LiveData slots. Bits 0 to 8 of mDirtyFlags follow them, bit 9 marks a new view
     * model and bit 10 a full invalidation.
     */
    private static final int SLOTS = 9;
    public final TextView serialText;
    public final TextView versionText;
    public final Button firstButton;
    public final Button secondButton;
    public final TextView firstText;
    public final TextView secondText;
    public final ProgressBar progressBar;
    protected MtuFormState mViewModel;
    private long mDirtyFlags = -1L;

    public MtuCommunicationBinding(DataBindingComponent bindingComponent, View root) {
        // Eight mapped views: the root at 0, then the seven public views in field order at 1 to 7.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 8, null, null));
    }

    private MtuCommunicationBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, SLOTS);
        ((LinearLayout) bindings[0]).setTag(null);
        this.serialText = (TextView) bindings[1];
        this.versionText = (TextView) bindings[2];
        this.firstButton = (Button) bindings[3];
        this.secondButton = (Button) bindings[4];
        this.firstText = (TextView) bindings[5];
        this.secondText = (TextView) bindings[6];
        this.progressBar = (ProgressBar) bindings[7];
        // Starts at 1 because the root was already cleared by the cast above. Every mapped child
        // loses its binding tag.
        for (int i = 1; i < bindings.length; i++) {
            ((View) bindings[i]).setTag(null);
        }
        setRootTag(root);
        invalidateAll();
    }

    public void setViewModel(MtuFormState viewModel) {
        this.mViewModel = viewModel;
        synchronized (this) {
            mDirtyFlags |= 1L << SLOTS;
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
            mDirtyFlags = 1L << (SLOTS + 1);
        }
        requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        synchronized (this) {
            mDirtyFlags |= 1L << localFieldId;
        }
        return true;
    }

    /**
     * Passing a null LiveData clears whatever the slot held, and read returns null. A non-null
     * field is observed from then on, so its changes reach onFieldChange.
     */
    private <T> T read(int slot, LiveData<T> field) {
        updateLiveDataRegistration(slot, field);
        return field != null ? field.getValue() : null;
    }

    @Override
    protected void executeBindings() {
        // The flags are cleared without being read, because the body below does not depend on
        // which slot changed.
        synchronized (this) {
            mDirtyFlags = 0;
        }
        final MtuFormState vm = mViewModel;
        // With no view model nothing is registered or updated, so the views keep what they last
        // showed.
        if (vm == null) {
            return;
        }
        TextViewBindingAdapter.setText(serialText, read(0, vm.serialText));
        TextViewBindingAdapter.setText(versionText, read(1, vm.versionText));
        // safeUnbox turns a null Boolean into false and a null Integer into 0, which is
        // View.VISIBLE. An unset visibility field therefore shows its views.
        firstButton.setEnabled(safeUnbox(read(2, vm.enabledFlag)));
        int first = safeUnbox(read(3, vm.firstVisibility));
        serialText.setVisibility(first);
        versionText.setVisibility(first);
        firstButton.setVisibility(first);
        secondButton.setVisibility(safeUnbox(read(4, vm.secondVisibility)));
        int third = safeUnbox(read(5, vm.thirdVisibility));
        firstText.setVisibility(third);
        secondText.setVisibility(third);
        progressBar.setVisibility(safeUnbox(read(6, vm.fourthVisibility)));
        TextViewBindingAdapter.setText(firstText, read(7, vm.firstText));
        TextViewBindingAdapter.setText(secondText, read(8, vm.secondText));
        // The listeners capture vm, the view model of this bind, and are replaced on every run.
        firstButton.setOnClickListener(v -> vm.onFirstButtonClicked(v));
        secondButton.setOnClickListener(v -> vm.onSecondButtonClicked(v));
    }
}
