/*
 * Typed holder for one screen's binding. The constructor takes the inflated views from a generated
 * subclass and keeps five of them as public final fields: two buttons, two text views and a
 * checkbox. The view model lives in a protected field that subclasses fill through setViewModel.
 */
package com.selvomex.readyapp.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.ViewDataBinding;

import com.selvomex.readyapp.ui.installation.mtu.ui.amiinstallmtu.settings.ObservableFormViewModel;

public abstract class AmiInstallMtuBinding4 extends ViewDataBinding {

    protected ObservableFormViewModel viewModel;

    public final Button primaryButton;

    public final Button nameButton;

    public final TextView addressText;
    public final TextView secondaryText;
    public final CheckBox confirmCheckBox;

    /**
     * Receives every view from the layout in the generated order; the first three arguments go
     * straight to ViewDataBinding.
     */
    protected AmiInstallMtuBinding4(Object _bindingComponent, View _root, int _localFieldCount
        , Button primaryButton, Button nameButton, ConstraintLayout buttonBar, TextView addressText, TextView titleTextView, View _null, TextView textView, ImageView logoImageView, TextView secondaryText, TextView subtitleTextView, CheckBox confirmCheckBox, TextView textView1, TextView progressView
        ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.primaryButton = primaryButton;
        this.nameButton = nameButton;
        this.addressText = addressText;
        this.secondaryText = secondaryText;
        this.confirmCheckBox = confirmCheckBox;
    }
    /**
     * Implemented by the generated subclass; the parameter is nullable, so callers may clear the
     * view model.
     */
    public abstract void setViewModel(@Nullable ObservableFormViewModel viewModel);

}
