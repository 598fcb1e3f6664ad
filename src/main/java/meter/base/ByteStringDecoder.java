/*
 * Converts byte arrays to and from text. toHex and fromHex do the hex work, and the other hex
 * methods hand their input straight to one of them. format writes the same digits with a space
 * between bytes, and the Base64 pair relies on java.util.Base64's basic codec.
 */
package meter.base;

import java.util.Base64;
import java.util.List;

/**
 * Bytes to and from text: hex (upper case, no separators), spaced hex for logs, and Base64.
 */
public final class ByteStringDecoder {
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    private ByteStringDecoder() {
    }

    public static String toHex(byte[] data) {
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data) {
            // The mask undoes sign extension. For example (byte) 0xA5 is -91, and -91 >> 4 is -6,
            // whose low four bits are 10, so the result is "A5".
            sb.append(HEX[(b >> 4) & 0x0F]).append(HEX[b & 0x0F]);
        }
        return sb.toString();
    }

    /** Hex digits to bytes; spaces are ignored. */
    public static byte[] fromHex(String hex) {
        // Only space characters are removed. A tab or line break stays in and fails the digit
        // check below.
        String digits = hex.replace(" ", "");
        if (digits.length() % 2 != 0) {
            throw new IllegalArgumentException("Odd number of hex digits: " + hex);
        }
        byte[] result = new byte[digits.length() / 2];
        for (int i = 0; i < result.length; i++) {
            // Character.digit accepts both upper and lower case and gives -1 for any other
            // character.
            int hi = Character.digit(digits.charAt(2 * i), 16);
            int lo = Character.digit(digits.charAt(2 * i + 1), 16);
            if (hi < 0 || lo < 0) {
                throw new IllegalArgumentException("Not a hex string: " + hex);
            }
            // For example "a5" gives hi 10 and lo 5, which is 0xA5 and is stored as -91.
            result[i] = (byte) ((hi << 4) | lo);
        }
        return result;
    }

    public static String toHexString(byte[] data) {
        return toHex(data);
    }

    public static String bytesToString(byte[] data) {
        return toHex(data);
    }

    public static String decode(byte[] data) {
        return toHex(data);
    }

    public static String decode(List<Byte> data) {
        return toHex(ByteArrays.toArray(data));
    }

    public static String encode(byte[] data) {
        return toHex(data);
    }

    public static byte[] decode(String hex) {
        return fromHex(hex);
    }

    public static byte[] encode(String hex) {
        return fromHex(hex);
    }

    public static byte[] hexToBytes(String hex) {
        return fromHex(hex);
    }

    public static byte[] fromHexString(String hex) {
        return fromHex(hex);
    }

    public static byte[] stringToBytes(String hex) {
        return fromHex(hex);
    }

    /** Hex with a space between bytes, for logs. */
    public static String format(byte[] data) {
        StringBuilder sb = new StringBuilder(data.length * 3);
        for (byte b : data) {
            // The space goes before every byte except the first, so there is none at either end.
            // An empty array gives "".
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(HEX[(b >> 4) & 0x0F]).append(HEX[b & 0x0F]);
        }
        return sb.toString();
    }

    public static String toLogString(byte[] data) {
        // A null array gives the text "null", where format would throw a NullPointerException.
        return data == null ? "null" : format(data);
    }

    public static byte[] decodeBase64(String text) {
        return Base64.getDecoder().decode(text);
    }

    public static String encodeBase64(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }

    public static void check(byte[] data) {
        if (data == null) {
            throw new IllegalArgumentException("No data");
        }
    }
}
