package meter.base;

import java.util.List;

/**
 * CRC-16, most significant bit first, with the polynomial, start value and final XOR of a preset.
 * A checksum comes back as two bytes, low byte first.
 */
public class Crc16 {

    public enum CrcPreset {
        /** Wireless M-Bus blocks (EN 13757-4): polynomial 0x3D65, final XOR 0xFFFF. */
        MBus(0x3D65, 0x0000, 0xFFFF),
        /** Draft frames: polynomial 0x3D65 without final XOR, so a range with its own CRC sums to 0. */
        MBusDraft(0x3D65, 0x0000, 0x0000),
        /** Radio converter frames: CRC-CCITT, polynomial 0x1021. */
        KmRf(0x1021, 0x0000, 0x0000);

        final int polynomial;
        final int initial;
        final int finalXor;

        CrcPreset(int polynomial, int initial, int finalXor) {
            this.polynomial = polynomial;
            this.initial = initial;
            this.finalXor = finalXor;
        }
    }

    private final CrcPreset preset;

    public Crc16(CrcPreset preset) {
        this.preset = preset;
    }

    public int value(byte[] data, int offset, int length) {
        int crc = preset.initial;
        for (int i = offset; i < offset + length; i++) {
            crc ^= (data[i] & 0xFF) << 8;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ preset.polynomial : crc << 1;
            }
        }
        return (crc ^ preset.finalXor) & 0xFFFF;
    }

    public byte[] checksumRange(byte[] data, int offset, int length) {
        int crc = value(data, offset, length);
        return new byte[]{(byte) crc, (byte) (crc >> 8)};
    }

    public byte[] compute(byte[] data) {
        return checksumRange(data, 0, data.length);
    }

    public byte[] checksumBytes(byte[] data) {
        return compute(data);
    }

    public byte[] checksumList(List<Byte> data) {
        return compute(ByteArrays.toArray(data));
    }
}
