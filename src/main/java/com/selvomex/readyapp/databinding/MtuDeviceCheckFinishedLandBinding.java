package com.selvomex.readyapp.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;

/**
 * Landscape variant of the MTU device check result; it holds the same views as the portrait one.
 */
public class MtuDeviceCheckFinishedLandBinding extends MtuDeviceCheckFinishedBinding2 {
    public MtuDeviceCheckFinishedLandBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root);
    }
}
