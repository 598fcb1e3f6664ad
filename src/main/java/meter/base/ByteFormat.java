package meter.base;

import java.util.ArrayList;
import java.util.List;

/**
 * Boxing and unboxing of bytes, hex text and in-place edits of byte arrays and lists.
 */
public final class ByteFormat {
    private ByteFormat() {
    }

    public static byte[] toByteArray(List<Byte> data) {
        return ByteArrays.toArray(data);
    }

    public static byte[] decodeBytes(List<Byte> data) {
        return ByteArrays.toArray(data);
    }

    public static List<Byte> intoBytesList(byte[] data) {
        return ByteArrays.toList(data);
    }

    public static Byte[] toBoxed(byte[] data) {
        Byte[] result = new Byte[data.length];
        for (int i = 0; i < data.length; i++) {
            result[i] = data[i];
        }
        return result;
    }

    public static Byte[] toList(byte[] data) {
        return toBoxed(data);
    }

    public static void reverse(byte[] data) {
        ByteArrays.reverseInPlace(data);
    }

    public static void removeRange(List<Byte> data, int index, int count) {
        data.subList(index, index + count).clear();
    }

    /** Upper-case hex, two digits a byte, no separators. */
    public static String toHex(byte[] data) {
        return ByteStringDecoder.toHex(data);
    }

    public static String toText(byte[] data) {
        return toHex(data);
    }

    public static String format(byte[] data) {
        return data == null ? "null" : toHex(data);
    }
}
