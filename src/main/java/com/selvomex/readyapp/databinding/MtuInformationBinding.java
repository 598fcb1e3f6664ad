/*
 * Declares the views and view model shared by the variants of the MTU information panel; it holds
 * no binding logic itself. A concrete subclass maps the layout, passes the eight views to this
 * constructor and implements setViewModel, storing the model in the protected viewModel field.
 */
package com.selvomex.readyapp.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

import com.selvomex.readyapp.ui.installation.mtu.ui.amiinstallmtu.settings.MtuInstallState;

/**
 * Base for the MTU information panel: meter, address and gateway rows bound to an MtuInstallState.
 */
public abstract class MtuInformationBinding extends ViewDataBinding {
    public final View primaryButton;
    public final TextView nameButton;
    public final ImageView gatewayIcon;
    public final ImageView meterAddressIcon;
    public final ImageView meterIcon;
    public final TextView addressText;
    public final View secondaryText;
    public final TextView confirmCheckBox;

    /**
     * Assigned by the subclass's setViewModel; it is null until then.
     */
    protected MtuInstallState viewModel;

    /**
     * The parameter order fixes which mapped view lands in which field, so a subclass must pass
     * the views in exactly this order.
     */
    protected MtuInformationBinding(Object _bindingComponent, View _root, int _localFieldCount,
                                    View primaryButton, TextView nameButton, ImageView gatewayIcon,
                                    ImageView meterAddressIcon, ImageView meterIcon, TextView addressText,
                                    View secondaryText, TextView confirmCheckBox) {
        super(_bindingComponent, _root, _localFieldCount);
        this.primaryButton = primaryButton;
        this.nameButton = nameButton;
        this.gatewayIcon = gatewayIcon;
        this.meterAddressIcon = meterAddressIcon;
        this.meterIcon = meterIcon;
        this.addressText = addressText;
        this.secondaryText = secondaryText;
        this.confirmCheckBox = confirmCheckBox;
    }

    public abstract void setViewModel(MtuInstallState viewModel);
}
