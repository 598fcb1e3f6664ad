package meter.base;

import java.nio.ByteBuffer;

/**
 * Hex text to buffers, numbers to little/big-endian bytes, BCD coding and bit tests.
 */
public final class ByteConverter {
    private ByteConverter() {
    }

    /** Hex text, spaces allowed, to a buffer over its bytes. */
    public static ByteBuffer hexToBuffer(String hex) {
        return ByteBuffer.wrap(ByteStringDecoder.fromHex(hex));
    }

    public static ByteBuffer bufferFromHex(String hex) {
        return hexToBuffer(hex);
    }

    public static boolean bitSet(int value, int bit) {
        return (value & (1 << bit)) != 0;
    }

    public static byte[] shortToBytesLe(int value) {
        return new byte[]{(byte) value, (byte) (value >> 8)};
    }

    public static byte[] intToBytesLe(int value) {
        return new byte[]{(byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24)};
    }

    public static byte[] intToBytesBe(int value) {
        return new byte[]{(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value};
    }

    public static byte[] longToBytesLe(long value) {
        byte[] result = new byte[8];
        for (int i = 0; i < 8; i++) {
            result[i] = (byte) (value >> (8 * i));
        }
        return result;
    }

    /** The decimal digits of value as BCD nibbles of an int: 12345678 gives 0x12345678. */
    public static int bcdToInt(int value) {
        int result = 0;
        for (int shift = 0; value > 0 && shift < 32; shift += 4) {
            result |= (value % 10) << shift;
            value /= 10;
        }
        return result;
    }

    /** Eight decimal digits as four BCD bytes, least significant first: 12345678 gives 78 56 34 12. */
    public static byte[] intToBcd(int value) {
        return intToBytesLe(bcdToInt(value));
    }

    public static byte[] lastBytes(byte[] data, int count) {
        return ByteArrays.copyRange(data, data.length - count, count);
    }
}
