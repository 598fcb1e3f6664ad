package app.telegram.decode;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ManufacturerCode {

    public static String decodeManufacturer(byte[] manufacturerBytes) {

        if (manufacturerBytes == null) {
            throw new IllegalArgumentException("manufacturerBytes");
        }

        if (manufacturerBytes.length != 2) {
            throw new IllegalArgumentException("manufacturerBytes - must be byte array of 2 bytes");
        }

        ByteBuffer buffer = ByteBuffer.wrap(manufacturerBytes);
        buffer.order(ByteOrder.LITTLE_ENDIAN);

        // getShort may be negative, but idToString masks each letter to 5 bits, so the sign does
        // not matter.
        int id = buffer.getShort();
        return idToString(id);
    }

    /**
     * nnnnnnnnnnnnnnnn aaaaabbb bbbccccc
     * a,b,c = 5 bit representation of three letters, the A being the most significant.
     * A coding of binary 00001 shall represent the letter A.
     * A coding of binary 11010 shall represent the letter Z.
     *
     * @param id The encoded manufacturer id
     * @return The string representation
     */
    private static String idToString(Integer id) {
        char[] str = new char[3];
        // Each 5-bit value is added to '@', so 1 gives 'A' and 26 gives 'Z'. 0 gives '@', and 27
        // to 31 give characters after 'Z'.
        str[0] = (char)0x40;
        str[1] = (char)0x40;
        str[2] = (char)0x40;

        str[0] += (id >> 10) & 0x1F;
        str[1] += (id >> 5) & 0x1F;
        str[2] += (id) & 0x1F;

        return new String (str);
    }

    static Integer encodeManufacturer(String dlmsFlagManufacturerString) {

        if (dlmsFlagManufacturerString == null) {
            throw new IllegalArgumentException("dlmsFlagManufacturerString");
        }

        if (dlmsFlagManufacturerString.length() != 3) {
            throw new IllegalArgumentException("dlmsFlagManufacturerString - string must be 3 chars");
        }

        // get string into array

        char[] chars = dlmsFlagManufacturerString.toCharArray();

        // Inverse of idToString; subtraction binds tighter than the shift. Example: "ABC" gives
        // 1024 + 64 + 3 = 1091. Letters outside A to Z are not rejected.
        return (chars[0] - 64 << 10)
                + (chars[1] - 64 << 5)
                + (chars[2] - 64);
    }
}
