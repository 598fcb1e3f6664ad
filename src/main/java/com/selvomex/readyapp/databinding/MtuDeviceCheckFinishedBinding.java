/*
 * Declares the views and state shared by the layout variants of the device-check result: a
 * selectable configuration group row with edit and delete buttons, plus a ListView for collectors.
 * A subclass constructor passes in the views it has mapped and implements the two setters, which
 * store into the protected fields.
 */
package com.selvomex.readyapp.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

import com.selvomex.readyapp.ui.installation.mtu.ui.amiinstallmtu.settings.ConfigGroupViewModel;

/**
 * Base for the MTU device check result: the configuration group row and the list of collectors.
 */
public abstract class MtuDeviceCheckFinishedBinding extends ViewDataBinding {
    public final CheckBox selectedCheck;
    public final TextView titleText;
    public final TextView countText;
    public final Button editButton;
    public final Button deleteButton;
    public final ListView collectorsListView;

    protected ConfigGroupViewModel mViewModel;
    protected ConfigGroupViewModel.ConfigGroupListener mListener;

    /**
     * _localFieldCount is passed unchanged to ViewDataBinding and sizes the observable slots the
     * subclass may register.
     */
    protected MtuDeviceCheckFinishedBinding(Object _bindingComponent, View _root, int _localFieldCount,
                                            CheckBox selectedCheck, TextView titleText, TextView countText,
                                            Button editButton, Button deleteButton, ListView collectorsListView) {
        super(_bindingComponent, _root, _localFieldCount);
        this.selectedCheck = selectedCheck;
        this.titleText = titleText;
        this.countText = countText;
        this.editButton = editButton;
        this.deleteButton = deleteButton;
        this.collectorsListView = collectorsListView;
    }

    public abstract void setViewModel(ConfigGroupViewModel viewModel);

    public abstract void setListener(ConfigGroupViewModel.ConfigGroupListener listener);
}
