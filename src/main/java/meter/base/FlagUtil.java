package meter.base;

/**
 * Bit flag test on a flags word.
 */
public final class FlagUtil {
    private FlagUtil() {
    }

    /** Whether every bit of flag is set in value. */
    public static boolean hasFlag(int value, int flag) {
        return (value & flag) == flag;
    }
}
