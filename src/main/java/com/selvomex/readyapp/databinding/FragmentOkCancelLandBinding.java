package com.selvomex.readyapp.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;

/**
 * Landscape variant of the OK/cancel bar; it holds the same views as the portrait one.
 */
public class FragmentOkCancelLandBinding extends ButtonBarBinding {
    public FragmentOkCancelLandBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root);
    }
}
