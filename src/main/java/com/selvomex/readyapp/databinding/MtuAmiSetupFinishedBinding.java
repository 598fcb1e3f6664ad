/*
 * Declares the view fields and state shared by the layout variants of the setup-finished screen: a
 * label and three buttons, filled in by a subclass constructor from its mapped views. Subclasses
 * keep the ActionViewModel and ActionListener in the protected fields and decide whether setting
 * them triggers a rebind.
 */
package com.selvomex.readyapp.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

import com.selvomex.readyapp.ui.installation.mtu.ui.amiinstallmtu.settings.ActionViewModel;

/**
 * Base for the "AMI setup finished" screen: a result label and three action buttons.
 */
public abstract class MtuAmiSetupFinishedBinding extends ViewDataBinding {
    public final TextView labelText;
    public final Button firstButton;
    public final Button secondButton;
    public final Button thirdButton;

    protected ActionViewModel mViewModel;
    protected ActionViewModel.ActionListener mListener;

    /**
     * Takes the views already cast by the subclass. _localFieldCount is the number of observable
     * slots the subclass registers.
     */
    protected MtuAmiSetupFinishedBinding(Object _bindingComponent, View _root, int _localFieldCount, TextView labelText,
                                         Button firstButton, Button secondButton, Button thirdButton) {
        super(_bindingComponent, _root, _localFieldCount);
        this.labelText = labelText;
        this.firstButton = firstButton;
        this.secondButton = secondButton;
        this.thirdButton = thirdButton;
    }

    public abstract void setViewModel(ActionViewModel viewModel);

    public abstract void setListener(ActionViewModel.ActionListener listener);
}
