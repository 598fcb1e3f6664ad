/*
 * Declares the abstract binding for an MTU installation layout. It keeps the root FrameLayout
 * container and the child bindings of two included layouts, and holds the ViewToggleState set
 * through the subclass's setViewModel.
 */
package com.selvomex.readyapp.databinding;

import android.view.View;
import android.widget.FrameLayout;

import androidx.databinding.ViewDataBinding;

import com.selvomex.readyapp.ui.installation.mtu.ui.amiinstallmtu.settings.ViewToggleState;

public abstract class MtuInstallationBaseBinding extends ViewDataBinding {
    public final FrameLayout rootContainer;
    public final com.selvomex.readyapp.databinding.MtuCommunicationBinding mtuCommunication;
    public final com.selvomex.readyapp.databinding.MtuInformationBinding mtuInformation;
    // variables
    protected ViewToggleState viewModel;

    protected MtuInstallationBaseBinding(Object _bindingComponent, View _root, int _localFieldCount
        , FrameLayout rootContainer, com.selvomex.readyapp.databinding.MtuCommunicationBinding mtuCommunication
        , com.selvomex.readyapp.databinding.MtuInformationBinding mtuInformation) {
        super(_bindingComponent, _root, _localFieldCount
        );
        this.rootContainer = rootContainer;
        this.mtuCommunication = mtuCommunication;
        // Registers each included binding as contained by this one, so a rebind the child requests
        // goes through this binding.
        setContainedBinding(this.mtuCommunication);
        this.mtuInformation = mtuInformation;
        setContainedBinding(this.mtuInformation);
    }

    public abstract void setViewModel(ViewToggleState viewModel);

}
