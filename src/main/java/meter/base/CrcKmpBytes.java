package meter.base;

/**
 * The KMP frame CRC (CRC-CCITT, polynomial 0x1021, start 0) as it goes on the wire: high byte first.
 */
public final class CrcKmpBytes {
    private static final Crc16 KMP = new Crc16(Crc16.CrcPreset.KmRf);

    private CrcKmpBytes() {
    }

    public static byte[] crcKmpSwapped(byte[] data) {
        return ByteArrays.reversed(KMP.compute(data));
    }
}
