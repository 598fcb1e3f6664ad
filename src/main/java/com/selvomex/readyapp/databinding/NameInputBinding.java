/*
 * Declares the views and view model shared by the variants of the name input screen: two texts, an
 * EditText, and cancel and submit buttons. A concrete subclass supplies the mapped views through
 * the constructor and implements setViewModel, keeping the model in mViewModel.
 */
package com.selvomex.readyapp.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

import com.selvomex.readyapp.ui.installation.mtu.ui.amiinstallmtu.settings.MtuInputViewModel;

/**
 * Base for the name input screen: title, subtitle, one text field and cancel/submit buttons.
 */
public abstract class NameInputBinding extends ViewDataBinding {
    public final TextView titleText;
    public final TextView subtitleText;
    public final EditText inputText;
    public final Button cancelButton;
    public final Button submitButton;

    protected MtuInputViewModel mViewModel;

    /**
     * _localFieldCount must cover the LiveData slots the subclass registers; NameInputBinding2
     * passes 1.
     */
    protected NameInputBinding(Object _bindingComponent, View _root, int _localFieldCount, TextView titleText,
                               TextView subtitleText, EditText inputText, Button cancelButton, Button submitButton) {
        super(_bindingComponent, _root, _localFieldCount);
        this.titleText = titleText;
        this.subtitleText = subtitleText;
        this.inputText = inputText;
        this.cancelButton = cancelButton;
        this.submitButton = submitButton;
    }

    public abstract void setViewModel(MtuInputViewModel viewModel);
}
