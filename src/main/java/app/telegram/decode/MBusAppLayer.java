/*
 * Base for application layers whose header holds an access number and a 16-bit config word. Bits 8
 * to 12 of the word select the encryption mode, and bits 4 to 7 give the number of 16-byte
 * encrypted blocks. Subclasses call decodeHeader from configure and supply the four address
 * getters. decrypt then either passes the data through or, for Mode5, builds an IV from an address
 * and the access number, decrypts the leading blocks and checks the two-byte filler. Only
 * NoEncryption and Mode5 are accepted, both at construction and in decodeHeader.
 */
package app.telegram.decode;

import meter.base.ByteArrays;
import meter.base.ByteChecks;
import meter.base.ByteConverter;
import meter.base.ByteStream;
import app.crypto.AesCbcNoPadding;
import app.errors.DeviceException;
import java.util.Arrays;
import java.util.Locale;

public abstract class MBusAppLayer implements EncryptedFrame {
    public byte accessNumber;
    public short configWord;

    /**
     * A config word of 0 maps to NoEncryption and passes this check; a code with no EncryptionMode
     * makes modeOf throw IllegalArgumentException.
     */
    MBusAppLayer(byte accessNumber, byte controlField, short configWord) throws DeviceException {
        EncryptionMode encryptionMode = modeOf(configWord);
        if (encryptionMode != EncryptionMode.NoEncryption && encryptionMode != EncryptionMode.Mode5)
            throw new DeviceException(String
                    .format(Locale.getDefault(), "MBUS application layer encryption %1s is not supported.", encryptionMode));

        this.accessNumber = accessNumber;
        this.configWord = configWord;
    }

    @Override
    public boolean hasKey() {
        return getEncryptionMode() != EncryptionMode.NoEncryption;
    }

    /**
     * Reads the access number, one skipped byte and the config word. The fields are assigned only
     * after the mode check, so a rejected header leaves the previous values in place.
     */
    protected void decodeHeader(FrameReader stream) throws Exception {
        byte accessNumber = stream.readByte();
        // the byte after the access number is skipped
        stream.readByte();
        short configWord = stream.readShort();
        EncryptionMode encryptionMode = modeOf(configWord);
        if (encryptionMode != EncryptionMode.NoEncryption && encryptionMode != EncryptionMode.Mode5)
            throw stream.createException(String
                    .format(Locale.getDefault(),
                            "MBUS application layer encryption %1s is not supported.",
                            encryptionMode),
                    (byte) 2);

        this.accessNumber = accessNumber;
        this.configWord = configWord;
    }

    public EncryptionMode getEncryptionMode() {
        return modeOf(configWord);
    }

    /**
     * Takes bits 8 to 12: config word 0x0520 gives 0x0500 >> 8 = 5, which is Mode5.
     */
    private static EncryptionMode modeOf(short configWord) {
        return EncryptionMode.fromCode((byte)((configWord & 0x1F00) >> 8));
    }

    @Override
    public byte[] decrypt(byte[] encryptionKey, Short linkLayerMBusAddressManufacturer, Long linkLayerMBusAddressIdentification, Byte linkLayerMBusAddressVersion, Byte linkLayerMBusAddressMedium, byte[] encryptedData) throws DeviceException {
        if (encryptedData == null)
            throw new IllegalArgumentException("cipherBytes");

        // For NoEncryption the key must be absent, and the same array comes back untouched; for
        // Mode5 a key is required.
        EncryptionMode encryptionMode = getEncryptionMode();
        if (encryptionMode == EncryptionMode.NoEncryption) {
            MBusAppLayer.verifyKey(encryptionKey, false);
            return encryptedData;
        }

        if (encryptionMode == EncryptionMode.Mode5) {
            MBusAppLayer.verifyKey(encryptionKey, true);
            // The IV needs a full address, taken from this layer if it has one and otherwise from
            // the link-layer arguments.
            byte[] iv = buildIv(linkLayerMBusAddressManufacturer, linkLayerMBusAddressIdentification, linkLayerMBusAddressVersion, linkLayerMBusAddressMedium);
            byte[] payload = decryptPayload(encryptionKey, iv, encryptedData);
            // Plaintext decrypted with the right key starts with 0x2F 0x2F, so this check is how a
            // wrong key is caught; the filler stays in the returned payload.
            byte[] twoByteIdleFillerBytes = ByteArrays.copyRange(payload, 0, 2);
            if (!Arrays.equals(twoByteIdleFillerBytes, new byte[]{ 0x2F, 0x2F }))
                throw new DeviceException(
                        "Mode5 two byte idle filler check failed. This error can be as symptom of wrong key");
            return payload;
        }

        throw new DeviceException("Jikes.. Some code for supporting an encryption mode is apparently missing...");
    }

    private byte[] buildIv(Short linkLayerMBusAddressManufacturer, Long linkLayerMBusAddressIdentification, Byte linkLayerMBusAddressVersion, Byte linkLayerMBusAddressMedium) throws DeviceException {
        AddressSet address = resolveAddress(linkLayerMBusAddressManufacturer, linkLayerMBusAddressIdentification, linkLayerMBusAddressVersion, linkLayerMBusAddressMedium);

        // The IV is written as the manufacturer through shortToBytesLe, the identification in BCD,
        // then version and medium, followed by the access number repeated eight times.
        ByteStream stream = new FrameReader();
        stream.writeBytes(ByteConverter.shortToBytesLe(address.manufacturer));
        // The identification is narrowed to int before BCD conversion.
        stream.writeBytes(ByteConverter.intToBcd((int)address.identification));
        stream.writeByte(address.version);
        stream.writeByte(address.medium);
        for (int i = 0; i < 8; i++)
            stream.writeByte(accessNumber);

        return stream.toByteArray();
    }

    /** Decrypted bytes are already in plain form in the returned array */
    public byte[] decryptPayload(byte[] encryptionKey, byte[] iv, byte[] encryptedData) throws DeviceException {
        if (encryptedData == null || encryptionKey == null)
            throw new DeviceException("Encrypted data or encryption key is null.");

        // Bits 4 to 7 count 16-byte blocks: config word 0x0520 gives 2, so the first 32 bytes are
        // decrypted.
        int length = ((configWord & 0xF0) >> 4) * 16;
        if (length > encryptedData.length)
            throw new DeviceException(String
                    .format(Locale.getDefault(),
                            "Decryption mismatch. Cipher length was defined to be %1s bytes, but actual cipher byte length was %2s bytes",
                            length, encryptedData.length));

        byte[] cipherSegment = ByteArrays.copyRange(encryptedData, 0, length);
        try {
            byte[] decrypted = new AesCbcNoPadding().decrypt(cipherSegment, encryptionKey, iv);
            // Bytes past the encrypted blocks are appended unchanged after the decrypted ones.
            byte[] plaintext = ByteArrays.copyRange(encryptedData, length, encryptedData.length - length);
            return ByteArrays.concat(decrypted, plaintext);
        }
        catch (Exception ex) {
            throw new DeviceException("Failed decrypting encrypted content", ex);
        }
    }

    /**
     * Application-layer values are used only when all four are non-null, and the two sets are
     * never mixed, so a null in each set ends in DeviceException.
     */
    private AddressSet resolveAddress(Short linkLayerMBusAddressManufacturer, Long linkLayerMBusAddressIdentification, Byte linkLayerMBusAddressVersion, Byte linkLayerMBusAddressMedium) throws DeviceException {
        Short applicationAddressManufacturer = getManufacturer();
        Long applicationLayerMBusAddressIdentification = getIdNumber();
        Byte applicationLayerMBusAddressVersion = getVersion();
        Byte applicationLayerMBusAddressMedium = getMedium();

        if (applicationAddressManufacturer != null && applicationLayerMBusAddressIdentification != null && applicationLayerMBusAddressVersion != null && applicationLayerMBusAddressMedium != null)
            return new AddressSet(applicationAddressManufacturer, applicationLayerMBusAddressIdentification, applicationLayerMBusAddressVersion, applicationLayerMBusAddressMedium);

        else if (linkLayerMBusAddressManufacturer != null && linkLayerMBusAddressIdentification != null && linkLayerMBusAddressVersion != null && linkLayerMBusAddressMedium != null)
            return new AddressSet(linkLayerMBusAddressManufacturer, linkLayerMBusAddressIdentification, linkLayerMBusAddressVersion, linkLayerMBusAddressMedium);

        throw new DeviceException(
                String.format(
                        Locale.getDefault(),
                        "Encryption %1s requires a full MBUS address argument set. Both link layer and application layer MBUS address arguments are incomplete.",
                        getEncryptionMode()));
    }

    /**
     * Throws when a key is required but ByteChecks.isNullOrAllZero reports none, or when no key is
     * expected but one is present.
     */
    private static void verifyKey(byte[] key, boolean shouldHaveKey) throws DeviceException {
        boolean isZeroKey = ByteChecks.isNullOrAllZero(key);
        if (shouldHaveKey && isZeroKey || !shouldHaveKey && !isZeroKey)
            throw new DeviceException(String
                    .format(Locale.getDefault(), "Expected key %1s, but was %2s", shouldHaveKey, !isZeroKey));
    }

    @Override
    public abstract Short getManufacturer();

    public abstract Long getIdNumber();

    public abstract Byte getVersion();

    @Override
    public abstract Byte getMedium();

    /**
     * Built from getManufacturer, getIdNumber, getVersion and getMedium in that order. Those
     * values feed manufacturer, identification, version and medium.
     */
    private class AddressSet {
        public short manufacturer;
        public long identification;
        public byte version;
        public byte medium;

        AddressSet(short manufacturer, long identification, byte version, byte medium) {
            this.manufacturer = manufacturer;
            this.identification = identification;
            this.version = version;
            this.medium = medium;
        }
    }
}
