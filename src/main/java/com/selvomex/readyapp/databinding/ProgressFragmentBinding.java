/*
 * Declares the views and view model shared by the variants of the progress screen: three texts and
 * a ProgressBar. A concrete subclass passes in its mapped views and implements setViewModel,
 * storing the ProgressViewModel in mViewModel.
 */
package com.selvomex.readyapp.databinding;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

import com.selvomex.readyapp.ui.dialogs.viewmodel.ProgressViewModel;

/**
 * Base for the progress screen: title, message, subtitle and a progress bar.
 */
public abstract class ProgressFragmentBinding extends ViewDataBinding {
    public final TextView titleText;
    public final TextView messageText;
    public final TextView subtitleText;
    public final ProgressBar progressBar;

    protected ProgressViewModel mViewModel;

    /**
     * The views are assigned in parameter order, so a subclass must pass the title, message,
     * subtitle and bar in that order.
     */
    protected ProgressFragmentBinding(Object _bindingComponent, View _root, int _localFieldCount, TextView titleText,
                                      TextView messageText, TextView subtitleText, ProgressBar progressBar) {
        super(_bindingComponent, _root, _localFieldCount);
        this.titleText = titleText;
        this.messageText = messageText;
        this.subtitleText = subtitleText;
        this.progressBar = progressBar;
    }

    public abstract void setViewModel(ProgressViewModel viewModel);
}
