package meter.base;

/**
 * Tests on byte arrays.
 */
public final class ByteChecks {
    private ByteChecks() {
    }

    public static boolean isNullOrAllZero(byte[] data) {
        if (data == null) {
            return true;
        }
        for (byte b : data) {
            if (b != 0) {
                return false;
            }
        }
        return true;
    }
}
