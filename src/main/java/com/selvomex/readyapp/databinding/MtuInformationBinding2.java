package com.selvomex.readyapp.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;

/**
 * Portrait variant of the MTU information panel; it holds the same views as the landscape one.
 */
public class MtuInformationBinding2 extends AmiInstallMtuBindingImpl2 {
    public MtuInformationBinding2(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root);
    }
}
