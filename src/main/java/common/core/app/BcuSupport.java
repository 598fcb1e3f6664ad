package common.core.app;

import common.lib.app.AppConfig;

import java.util.Arrays;
import java.util.List;

/**
 * What the radio converter unit types support, as shown in the device list.
 */
public final class BcuSupport {
    private BcuSupport() {
    }

    /** Unit types that carry a two-way session (KMP tunnel) to a meter. */
    public static final List<String> c2UnitTypes = Arrays.asList("860A", "860B", "860C");
    /** Unit types that open the session on the meter's next telegram. */
    public static final List<String> instantConnectUnitTypes = AppConfig.AWAITING_UPLOAD_BCU_TYPES;
    /** When false the device list keeps only converters and optical eyes. */
    public static final boolean allTypesEnabled = false;
}
