/*
 * Packs a long into eight bytes, most significant byte first, and reads one back from a given
 * offset.
 */
package meter.base;

/**
 * Longs to and from eight big-endian bytes.
 */
public final class ByteUtil {
    private ByteUtil() {
    }

    public static byte[] toBytes(long value) {
        byte[] result = new byte[8];
        for (int i = 0; i < 8; i++) {
            // Index 0 takes bits 56 to 63. For example 0x0102 becomes 00 00 00 00 00 00 01 02.
            result[i] = (byte) (value >> (8 * (7 - i)));
        }
        return result;
    }

    public static long toLong(byte[] data, int offset) {
        long value = 0;
        for (int i = 0; i < 8; i++) {
            // The mask stops negative bytes from sign-extending. The method reads data[offset]
            // through data[offset + 7].
            value = (value << 8) | (data[offset + i] & 0xFF);
        }
        return value;
    }

    public static boolean areEqual(byte a, byte b) {
        return a == b;
    }
}
