package com.selvomex.readyapp.ui.installation.mtu.ui.amiinstallmtu.model;

/**
 * An entry of the MTU settings spinners; getValue is the text the spinner shows and the
 * selection listeners pass on.
 */
public interface SpinnerItem {
    String getValue();
}
