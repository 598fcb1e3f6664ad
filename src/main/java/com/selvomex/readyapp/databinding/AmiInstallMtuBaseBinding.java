/*
 * Declares the abstract binding shape for a screen with three spinners, a navigation button and an
 * action button. It keeps public references to those five views and holds the four bound
 * variables. A subclass implements each setter to store the value, mark it dirty and request a
 * rebind, and getSpinnerAdapter returns whatever that setter last stored.
 */
package com.selvomex.readyapp.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSpinner;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.ViewDataBinding;

import com.selvomex.readyapp.ui.installation.mtu.ui.amiinstallmtu.model.MtuSpinnerAdapter;
import com.selvomex.readyapp.ui.installation.mtu.ui.amiinstallmtu.settings.MtuSpinnerBindings;

public abstract class AmiInstallMtuBaseBinding extends ViewDataBinding {
    public final ImageButton navigationButton;
    public final Button actionButton;
    public final AppCompatSpinner configurationSpinner;
    public final AppCompatSpinner resolutionSpinner;
    public final AppCompatSpinner unitSpinner;
    // variables
    protected MtuSpinnerBindings viewModel;
    protected MtuSpinnerAdapter resolutionItems;
    protected MtuSpinnerAdapter unitItems;
    protected SpinnerAdapter spinnerAdapter;

    /**
     * Thirteen views arrive but only the two buttons and three spinners are kept; the container,
     * titles, filler and ruler are accepted and dropped. _localFieldCount goes to ViewDataBinding
     * to size its table of observed objects.
     */
    protected AmiInstallMtuBaseBinding(Object _bindingComponent, View _root, int _localFieldCount
        , ConstraintLayout amiinstallmtu, ImageButton navigationButton, Button actionButton
        , AppCompatSpinner configurationSpinner, TextView configurationTitle, View filler
        , AppCompatSpinner resolutionSpinner, TextView resolutionTitle, TextView title, View titleRuler
        , AppCompatSpinner unitSpinner, TextView unitTitle) {
        super(_bindingComponent, _root, _localFieldCount
        );
        this.navigationButton = navigationButton;
        this.actionButton = actionButton;
        this.configurationSpinner = configurationSpinner;
        this.resolutionSpinner = resolutionSpinner;
        this.unitSpinner = unitSpinner;
    }

    public abstract void setViewModel(MtuSpinnerBindings viewModel);

    public abstract void setResolutionItems(MtuSpinnerAdapter resolutionItems);

    public abstract void setUnitItems(MtuSpinnerAdapter unitItems);

    public abstract void setSpinnerAdapter(SpinnerAdapter spinnerAdapter);
    public SpinnerAdapter getSpinnerAdapter() {
        return spinnerAdapter;
    }

}
