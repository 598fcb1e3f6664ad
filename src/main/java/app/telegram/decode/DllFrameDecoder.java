/*
 * Turns a data-link-layer frame held in an AbstractTelegram into a Telegram. decode matches the
 * key against the extension header's encryption flag, decrypts in counter mode when needed, reads
 * the body's first byte to find the header length, and builds a parser context from the source
 * telegram's device fields. Except for a leading 0xA1, the body must then match the two CRC bytes
 * held in the extension header.
 */
package app.telegram.decode;

import app.crypto.ctr.CtrEncryptor;
import app.crypto.ctr.CtrNonce;
import app.errors.DeviceException;
import app.errors.DeviceTimeoutException;
import meter.base.ByteArrays;

public class DllFrameDecoder implements FrameDecoder
{
    private final AbstractTelegram telegram;

    public DllFrameDecoder(AbstractTelegram telegram)
    {
        this.telegram = telegram;
    }

    /**
     * Header length after the extension byte: 0x8C gives 2, 0x8D gives 8, 0x8E gives 10; any other
     * byte maps to Undefined, which has no case and leaves 0.
     */
    public static int frameHeaderLength(byte b)
    {
        int result = 0;
        AbstractFrame.ExtensionType frameFormat = frameFormatOf(b);
        switch (frameFormat) {
            case Ext2:
                result = 8;
                break;
            case Ext3:
                result = 10;
                break;
            case Ext1:
                result = 2;
                break;
        }
        return result;
    }

    /**
     * The computed checksum is compared crosswise, a against its second byte and b against its
     * first, so callers pass the expected bytes in swapped order.
     */
    public boolean checkCrc(byte[] data, int offset, int count, byte a, byte b)
    {
        byte[] crc =
                AbstractFrame.mbusChecksum.checksumRange(data, offset, count);
        return a == crc[1] && b == crc[0];
    }

    @Override
    public Telegram decode(byte[] key) throws DeviceException
    {
        // A key is required exactly when the extension header marks the frame encrypted; a key
        // supplied for a plain frame is rejected as well.
        boolean keyNotPresent = key == null;
        if (!isEncrypted(telegram) && !keyNotPresent) {
            throw new DeviceException("Unable to get payload data. An explicit key was provided yet DLL frame is unencrypted.");
        }
        if (isEncrypted(telegram) && keyNotPresent) {
            throw new DeviceException("Unable to get payload data. No key/empty key was provided yet DLL frame is encrypted.");
        }
        byte[] frameBody = this.telegram.payload;
        if (frameBody != null && frameBody.length != 0) {
            if (isEncrypted(telegram)) {
                int manufacturerId = ByteArrays.toInt(this.telegram.manufacturerBytes, false);
                long counter = ByteArrays.toLong(this.telegram.extensionHeader.counterBytes, false);
                CtrNonce nonce = CtrNonce.ofDevice(manufacturerId, this.telegram.serialNumber, this.telegram.version, this.telegram.deviceTypeByte, this.telegram.extensionHeader.flags, 0, counter);
                byte[] decrypted;
                try {
                    // Counter mode applies the same keystream both ways, so encrypt serves to
                    // decrypt; the two stored CRC bytes are prepended so they are decrypted along
                    // with the body.
                    decrypted = CtrEncryptor.encrypt(ByteArrays.concat(this.telegram.extensionHeader.nonceBytes, this.telegram.payload), key, nonce);
                } catch (Exception e) {
                    throw new DeviceException("could not decrypt link layer", e);
                }
                // the first two decrypted bytes are kept as the expected CRC
                this.telegram.extensionHeader.nonceBytes = ByteArrays.copyRange(decrypted, 0, 2);
                frameBody = ByteArrays.dropFirst(decrypted, 2);
            }

            byte frameExtension = frameBody[0];
            // Skips the extension byte plus its header: for 0x8D the offset is 8 + 1 = 9, for an
            // unrecognised byte it is 0 + 1 = 1.
            int offset = frameHeaderLength(frameExtension) + 1;

            ParserContextBuilder builder = new ParserContextBuilder();
            builder.setDeviceType(telegram.deviceType);
            builder.setManufacturerId(telegram.getManufacturerId());
            builder.setRadioMode(telegram.radioMode);
            builder.setTransport(telegram);
            ParserContext ctx = builder.build();
            // From here telegram names this new result, while this.telegram is still the source
            // frame.
            Telegram telegram = new Telegram(frameBody, frameExtension, offset, ctx);
            final byte ciCHeader      = (byte)0xA1;
            // frames starting with 0xA1 are returned without a CRC check
            if (frameExtension == ciCHeader) {
                return telegram;
            } else {
                int length = frameBody.length;
                Telegram decodedTelegram = telegram;
                // Passing index 1 then index 0 undoes the crosswise compare in checkCrc, so the
                // check passes only when nonceBytes[0] equals crc[0] and nonceBytes[1] equals
                // crc[1].
                byte header0 = this.telegram.extensionHeader.nonceBytes[1];
                byte header1 = this.telegram.extensionHeader.nonceBytes[0];
                boolean isCrcCorrect = checkCrc(frameBody, 0, length, header0, header1);
                if (!isCrcCorrect) {
                    throw new DeviceTimeoutException("CRC check failed");
                }
                return decodedTelegram;
            }
        } else {
            return null;
        }
    }

    public static AbstractFrame.ExtensionType frameFormatOf(byte b)
    {
        AbstractFrame.ExtensionType frameFormat = AbstractFrame.ExtensionType.Undefined;
        switch (b)
        {
            case (byte)0x8C:
                frameFormat =  AbstractFrame.ExtensionType.Ext1;
                break;
            case (byte)0x8D:
                frameFormat =  AbstractFrame.ExtensionType.Ext2;
                break;
            case (byte)0x8E:
                frameFormat =  AbstractFrame.ExtensionType.Ext3;
                break;
            default:
                frameFormat =  AbstractFrame.ExtensionType.Undefined;
                break;
        }
        return frameFormat;
    }

    private boolean isEncrypted(AbstractTelegram telegram)
    {
        return telegram.extensionHeader != null
                && telegram.extensionHeader.isEncrypted;
    }

    @Override
    public boolean hasKey()
    {
        return isEncrypted(telegram);
    }
}
