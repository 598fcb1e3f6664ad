package meter.base;

/**
 * A number to and from four big-endian bytes.
 */
public final class BigEndianBytes {
    private BigEndianBytes() {
    }

    public static byte[] toBytes(int value) {
        return ByteConverter.intToBytesBe(value);
    }

    public static int fromBytes(byte[] data, int offset) {
        return ((data[offset] & 0xFF) << 24) | ((data[offset + 1] & 0xFF) << 16)
                | ((data[offset + 2] & 0xFF) << 8) | (data[offset + 3] & 0xFF);
    }
}
