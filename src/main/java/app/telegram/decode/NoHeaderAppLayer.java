/*
 * Application layer with no header bytes: configure consumes nothing from the FrameReader, hasKey
 * is false and the address getters return null. decrypt returns the input array unchanged when
 * ByteChecks.isNullOrAllZero holds for the key; otherwise it throws DeviceException.
 */
package app.telegram.decode;

import meter.base.ByteChecks;
import app.errors.DeviceException;

public class NoHeaderAppLayer implements EncryptedFrame {

    @Override
    public byte[] decrypt(byte[] encryptionKey, Short linkLayerMBusAddressManufacturer, Long linkLayerMBusAddressIdentification, Byte linkLayerMBusAddressVersion, Byte linkLayerMBusAddressMedium, byte[] encryptedData) throws DeviceException {
        if (encryptedData == null)
            throw new IllegalArgumentException("cipherBytes");

        if (!ByteChecks.isNullOrAllZero(encryptionKey))
            throw new DeviceException("MBusAppNoHeader does not support encryption. The key must be null or a zero key");

        return encryptedData;
    }

    @Override
    public void configure(FrameReader data) {
        if (data == null)
            throw new IllegalArgumentException("data");

        //nothing to be done
    }

    @Override
    public boolean hasKey() {
        return false;
    }

    @Override
    public Short getManufacturer() { return null; }

    public Long getIdNumber() {
        return null;
    }

    @Override
    public Byte getMedium() {
        return null;
    }
}
