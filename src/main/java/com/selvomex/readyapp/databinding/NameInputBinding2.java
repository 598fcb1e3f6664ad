/*
 * Binds the name input screen in both directions. executeBindings writes the view model's texts
 * and click handlers, and sets the EditText from the inputValue LiveData, which it registers in
 * slot 0. inputListener, attached on a full bind, copies every edit back into inputValue. A change
 * to inputValue then returns through onFieldChange as bit 0x1 and refreshes only the EditText.
 */
package com.selvomex.readyapp.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.InverseBindingListener;
import androidx.databinding.adapters.TextViewBindingAdapter;

import com.selvomex.readyapp.ui.installation.mtu.ui.amiinstallmtu.settings.MtuInputViewModel;

/**
 * Binds MtuInputViewModel: texts one way, the input two way through its LiveData, and the buttons
 * to the view model's click handlers.
 */
public class NameInputBinding2 extends NameInputBinding {
    /**
     * Bit 0x1 is an inputValue change, 0x2 a new view model and 0x4 a full invalidation. The three
     * blocks in executeBindings each test a different mix of these bits.
     */
    private long mDirtyFlags = -1L;
    /**
     * Reads mViewModel at each change, so an edit goes to whichever view model is set when the
     * user types. With no view model, or a null inputValue, the edit is dropped.
     */
    private final InverseBindingListener inputListener = new InverseBindingListener() {
        @Override
        public void onChange() {
            MtuInputViewModel viewModel = mViewModel;
            if (viewModel != null && viewModel.inputValue != null) {
                viewModel.inputValue.setValue(TextViewBindingAdapter.getTextString(inputText));
            }
        }
    };

    public NameInputBinding2(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 6, null, null));
    }

    private NameInputBinding2(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // One local field: slot 0, for inputValue.
        super(bindingComponent, root, 1, (TextView) bindings[1], (TextView) bindings[2], (EditText) bindings[3],
                (Button) bindings[4], (Button) bindings[5]);
        ((LinearLayout) bindings[0]).setTag(null);
        titleText.setTag(null);
        subtitleText.setTag(null);
        inputText.setTag(null);
        cancelButton.setTag(null);
        submitButton.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void setViewModel(MtuInputViewModel viewModel) {
        this.mViewModel = viewModel;
        synchronized (this) {
            mDirtyFlags |= 0x2L;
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
            mDirtyFlags = 0x4L;
        }
        requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Only slot 0 is ever registered, so any other id is ignored and returns false, which
        // skips a rebind.
        if (localFieldId == 0) {
            synchronized (this) {
                mDirtyFlags |= 0x1L;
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
            mDirtyFlags = 0;
        }
        final MtuInputViewModel viewModel = mViewModel;
        // The texts, hint and click handlers change only with a new view model or a full bind. An
        // inputValue change on its own (0x1) skips them.
        if ((dirtyFlags & 0x6L) != 0) {
            TextViewBindingAdapter.setText(titleText, viewModel != null ? viewModel.title : null);
            TextViewBindingAdapter.setText(subtitleText, viewModel != null ? viewModel.subtitle : null);
            inputText.setHint(viewModel != null ? viewModel.hint : null);
            cancelButton.setOnClickListener(viewModel == null ? null : new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewModel.onCancelClick(v);
                }
            });
            submitButton.setOnClickListener(viewModel == null ? null : new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewModel.onSubmitClick(v);
                }
            });
        }
        // Every dirty bit reaches this block. Re-registering slot 0 follows a swapped view model
        // or inputValue. TextViewBindingAdapter.setText leaves the EditText alone when the text is
        // equal, so a value that came from inputListener does not loop back.
        if ((dirtyFlags & 0x7L) != 0) {
            updateLiveDataRegistration(0, viewModel != null ? viewModel.inputValue : null);
            TextViewBindingAdapter.setText(inputText,
                    viewModel != null && viewModel.inputValue != null ? viewModel.inputValue.getValue() : null);
        }
        // The watcher is attached only on invalidateAll, which the constructor calls, so it goes
        // on at the first bind and again only after another invalidateAll.
        if ((dirtyFlags & 0x4L) != 0) {
            TextViewBindingAdapter.setTextWatcher(inputText, null, null, null, inputListener);
        }
    }
}
