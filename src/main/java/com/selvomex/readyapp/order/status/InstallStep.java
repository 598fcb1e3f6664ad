/*
 * Describes one installation step as an immutable triple of MTU configuration, label and position.
 * toString prints them comma-separated and calls device.toString(), so it needs a non-null device.
 */
package com.selvomex.readyapp.order.status;

import com.selvomex.readyapp.ui.installation.mtu.ui.amiinstallmtu.model.MtuConfiguration;

public class InstallStep extends StatusBase {

    public final MtuConfiguration device;

    public final String label;

    public final int position;

    public InstallStep(MtuConfiguration device, String label, int position) {
        this.device = device;
        this.label = label;
        this.position = position;
    }

    @Override
    public String toString() {
        return device.toString() + ", " + label + ", " + position;
    }
}
