package com.selvomex.readyapp.ui.installation.mtu.ui.amiinstallmtu.model;

/**
 * The three texts the MTU install header starts with.
 */
public class MtuInstallInfo {
    public final String primary;
    public final String secondary;
    public final String tertiary;

    public MtuInstallInfo(String primary, String secondary, String tertiary) {
        this.primary = primary;
        this.secondary = secondary;
        this.tertiary = tertiary;
    }
}
