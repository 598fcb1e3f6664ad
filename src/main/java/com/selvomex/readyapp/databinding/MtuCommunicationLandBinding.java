package com.selvomex.readyapp.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;

/**
 * Landscape variant of the MTU communication panel; it holds the same views as the portrait one.
 */
public class MtuCommunicationLandBinding extends MtuCommunicationBinding {
    public MtuCommunicationLandBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root);
    }
}
