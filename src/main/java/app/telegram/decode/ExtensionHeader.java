/*
 * Holds the values read from an M-Bus extension header, built from a ByteBuffer positioned at its
 * start. The base constructor consumes two bytes and takes the session flag from the first.
 * Subclasses read further bytes and fill in the counter, nonce, time and encryption mode. A
 * timeMinutes of -1 means no time is known.
 */
package app.telegram.decode;

import java.nio.ByteBuffer;
import meter.base.ByteConverter;

public class ExtensionHeader {

    public enum EncryptionMode
    {
        NoEncryption,
        AES128CounterMode,
        ReservedForFutureUse;

        EncryptionMode() {
        }

    }

    public byte[] counterBytes;
    public byte[] nonceBytes;
    public EncryptionMode encryptionMode = EncryptionMode.NoEncryption;
    public int timeMinutes = -1;
    public long timeSeconds;
    public final byte flags;
    public final boolean hasSessionFlag;
    public boolean isEncrypted;

    public ExtensionHeader(ByteBuffer data)
    {
        // Byte 1: flags
        flags = data.get();

        // Byte 2 is skipped
        data.get();

        // Skip unused flags
        ByteConverter.bitSet(flags, 7);
        ByteConverter.bitSet(flags, 6);
        ByteConverter.bitSet(flags, 5);

        // Bit 4 of the first byte alone decides hasSessionFlag, which AbstractTelegram.isEncrypted
        // reports.
        hasSessionFlag = ByteConverter.bitSet(flags, 4);

        ByteConverter.bitSet(flags, 3);
        ByteConverter.bitSet(flags, 2);
        ByteConverter.bitSet(flags, 1);

        // Just assume no encryption
        isEncrypted = false;
    }
}
