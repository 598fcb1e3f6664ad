package reader.protocol.command;

/**
 * Writes the firmware section descriptors of the bootload commands: address(4, BE) | length(4, BE)
 * | CRC bytes, per section, then the seed the converter handed out.
 */
final class Sections {
    private Sections() {
    }

    static void putInt(byte[] bytes, int offset, int value) {
        bytes[offset] = (byte) (value >> 24);
        bytes[offset + 1] = (byte) (value >> 16);
        bytes[offset + 2] = (byte) (value >> 8);
        bytes[offset + 3] = (byte) value;
    }

    /**
     * sections holds address, length and CRC per section: {Integer, Integer, byte[]}, ...
     */
    static byte[] build(byte[] seed, Object... sections) {
        int size = seed == null ? 0 : seed.length;
        for (int i = 0; i < sections.length; i += 3)
            size += 8 + crc(sections[i + 2]).length;

        byte[] bytes = new byte[size];
        int offset = 0;
        for (int i = 0; i < sections.length; i += 3) {
            putInt(bytes, offset, (Integer) sections[i]);
            putInt(bytes, offset + 4, (Integer) sections[i + 1]);
            byte[] crc = crc(sections[i + 2]);
            System.arraycopy(crc, 0, bytes, offset + 8, crc.length);
            offset += 8 + crc.length;
        }
        if (seed != null)
            System.arraycopy(seed, 0, bytes, offset, seed.length);
        return bytes;
    }

    private static byte[] crc(Object crc) {
        return crc == null ? new byte[2] : (byte[]) crc;
    }
}
