package com.selvomex.readyapp.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;

/**
 * Landscape variant of the advanced settings screen; it holds the same views as the portrait one.
 */
public class ActivityAdvancedSettingsLandBinding extends AmiInstallMtuBinding2 {
    public ActivityAdvancedSettingsLandBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root);
    }
}
