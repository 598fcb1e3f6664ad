/*
 * Declares the abstract binding for a dialog button bar. It keeps public references to the cancel
 * and confirm buttons, the action layout and the two text views, and holds the OkCancelViewModel
 * that the subclass's setViewModel stores before requesting a rebind.
 */
package com.selvomex.readyapp.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

import com.selvomex.readyapp.ui.dialogs.viewmodel.OkCancelViewModel;

public abstract class ButtonBarBaseBinding extends ViewDataBinding {
    public final Button cancelButton;
    public final Button confirmButton;
    public final LinearLayout actionLayout;
    public final TextView primaryTextView;
    public final TextView secondaryTextView;
    // variables
    protected OkCancelViewModel viewModel;

    /**
     * The buttons LinearLayout is accepted but not kept.
     */
    protected ButtonBarBaseBinding(Object _bindingComponent, View _root, int _localFieldCount
        , Button cancelButton, Button confirmButton, LinearLayout buttons, LinearLayout actionLayout
        , TextView primaryTextView, TextView secondaryTextView) {
        super(_bindingComponent, _root, _localFieldCount
        );
        this.cancelButton = cancelButton;
        this.confirmButton = confirmButton;
        this.actionLayout = actionLayout;
        this.primaryTextView = primaryTextView;
        this.secondaryTextView = secondaryTextView;
    }

    public abstract void setViewModel(OkCancelViewModel viewModel);

}
