/*
 * Reads the long extension header: after the base two bytes come a 4-byte counter and a 2-byte
 * nonce. From these it derives the encryption mode and the relative time.
 */
package app.telegram.decode;

import java.nio.ByteBuffer;
import meter.base.ByteArrays;
import meter.base.ByteReader;

public class SecuredExtensionHeader extends ExtensionHeader
{
    public SecuredExtensionHeader(ByteBuffer data) {
        super(data);

        counterBytes = ByteReader.readBytes(data, 4);
        nonceBytes = ByteReader.readBytes(data, 2);

        // counterBytes[3] is signed, so when its top bit is set the shift gives a negative number,
        // which maps to ReservedForFutureUse.
        int distinctionNumber = counterBytes[3] >> 5;
        encryptionMode = parseEncryptionMode((byte)distinctionNumber);

        byte zeroByte = counterBytes[0];
        timeSeconds = ByteArrays.toLong(counterBytes, false);

        // The relative timestamp is taken from 25 bits starting at bit 4
        timeSeconds = (timeSeconds >> 4) & 0x1FFFFFFL;
        // Example: a 25-bit value of 3600 seconds gives timeMinutes 60; integer division drops any
        // leftover seconds.
        timeMinutes = (int)(timeSeconds / 60L);

        isEncrypted = encryptionMode != ExtensionHeader.EncryptionMode.NoEncryption;
    }

    public static EncryptionMode parseEncryptionMode(byte distinationNumber) {
        EncryptionMode mode;

        switch (distinationNumber)
        {
            case 0:
                mode = EncryptionMode.NoEncryption;

                break;
            case 1:
                mode = EncryptionMode.AES128CounterMode;

                break;
            default:
                mode =  EncryptionMode.ReservedForFutureUse;

                break;
        }
        return mode;
    }
}
