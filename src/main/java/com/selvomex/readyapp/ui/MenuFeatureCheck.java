package com.selvomex.readyapp.ui;

/**
 * Menu gates over the licence flags (see FeatureFlags).
 */
public final class MenuFeatureCheck {

    private MenuFeatureCheck() {
    }

    /** The "use C2 reading" option needs an AMI or AMR licence. */
    public static boolean isEnabled() {
        return FeatureFlags.flags().isAnyReadingEnabled();
    }

    public static boolean isReadMeterEnabled() {
        return FeatureFlags.flags().isMeterReadingsEnabled();
    }

    public static boolean isReadLogEnabled() {
        return FeatureFlags.flags().isLoggerReadingsEnabled();
    }

    public static boolean isMeterExchangeEnabled() {
        return FeatureFlags.flags().isMeterExchangeEnabled();
    }

    public static boolean isMtuConfigurationEnabled() {
        return FeatureFlags.isAmiEnabled() && FeatureFlags.isMtuEnabled();
    }
}
