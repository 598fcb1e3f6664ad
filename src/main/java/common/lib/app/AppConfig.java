package common.lib.app;

import com.selvomex.androidutils.reader.ConnectDeviceType;

import java.util.Arrays;
import java.util.List;

/**
 * Settings of the reader library: which radio converter unit types it serves, how its state
 * machine retries, the keep-alive of connected converters and the firmware upload switches.
 */
public final class AppConfig {
    private AppConfig() {
    }

    /** Unit types the app reads with. */
    public static final List<String> SUPPORTED_BCU_TYPES = Arrays.asList("8605", "8606", "8607", "8608", "8609", "860A", "860B", "860C");
    /** Unit types whose firmware the app can upload. */
    public static final List<String> UPGRADABLE_BCU_TYPES = Arrays.asList("8605", "8606", "8607", "8608", "8609", "860A", "860B", "860C");
    /** Unit types that send a queued telegram right after the meter's own (TRANSPARENT_NOW). */
    public static final List<String> AWAITING_UPLOAD_BCU_TYPES = Arrays.asList("860B", "860C");
    /** Unit types whose boot loader takes the BOOTLOAD_V2 command. */
    public static final List<String> bootloadV2UnitTypes = Arrays.asList("860B", "860C");

    /** Resends of an unanswered converter command. */
    public static final long maxRetries = 3;
    /** Lowest battery level in percent for a firmware upload without external power. */
    public static final int minBatteryLevel = 20;
    public static final boolean forceFirmwareUpload = false;
    public static final boolean autoStartFirmwareUpload = false;
    public static final boolean USE_TEST_FIRMWARE = false;

    /** Takes forcedDeviceType for devices whose name tells no type. */
    public static final boolean forceDeviceType = false;
    public static final ConnectDeviceType forcedDeviceType = ConnectDeviceType.Unknown;

    public static final boolean KEEP_ALIVE_ENABLED = true;
    public static final long KEEP_ALIVE_TIMEOUT_MS = 30000;
    public static final long KEEP_ALIVE_WAIT_RESPONSE_TIMEOUT_MS = 5000;
    public static final int KEEP_ALIVE_MAX_RETRIES = 3;
}
