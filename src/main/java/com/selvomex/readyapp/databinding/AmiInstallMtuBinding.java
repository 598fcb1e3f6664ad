/*
 * Declares an abstract data-binding base that keeps final references to a button, a switch, a
 * serial input field, a content layout and a status text, all received from a subclass
 * constructor, and leaves setState for the subclass to implement.
 */
package com.selvomex.readyapp.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.databinding.ViewDataBinding;

import com.selvomex.readyapp.utils.ui.SelvomexEditText;

public abstract class AmiInstallMtuBinding extends ViewDataBinding {
    protected com.selvomex.readyapp.ui.installation.mtu.ui.amiinstallmtu.settings.AdvancedSettingsViewModel state;
    public final Button actionButton;
    public final SwitchCompat overrideSwitch;
    public final SelvomexEditText serialInput;
    public final LinearLayout contentLayout;
    public final TextView statusText;

    /**
     * Views are assigned by parameter position, so callers must pass them in this order;
     * secondaryText becomes statusText, encodedOutputIdText becomes serialInput, and the first
     * three arguments go straight to ViewDataBinding.
     */
    protected AmiInstallMtuBinding(Object _bindingComponent, View _root, int _localFieldCount,
            Button actionButton, TextView secondaryText, SelvomexEditText encodedOutputIdText,
            View filler, SwitchCompat overrideSwitch,
            LinearLayout content) {
        super(_bindingComponent, _root, _localFieldCount);
        this.actionButton = actionButton;
        this.statusText = secondaryText;
        this.serialInput = encodedOutputIdText;
        this.overrideSwitch = overrideSwitch;
        this.contentLayout = content;
    }

    public abstract void setState(com.selvomex.readyapp.ui.installation.mtu.ui.amiinstallmtu.settings.AdvancedSettingsViewModel state);

}
