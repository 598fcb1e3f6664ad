package meter.base;

/**
 * A flag as one byte: 1 for true, 0 for false; any non-zero byte reads as true.
 */
public final class BoolBytes {
    private BoolBytes() {
    }

    public static byte toByte(boolean value) {
        return (byte) (value ? 1 : 0);
    }

    public static boolean toBoolean(byte value) {
        return value != 0;
    }
}
