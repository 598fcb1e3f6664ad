package app.telegram.decode;

import app.errors.DeviceException;

public interface EncryptedFrame extends ConfigurableFrame {
    /**
     * Gets plaintext from frame which was encrypted.
     */
    byte[] decrypt(byte[] payload, Short manufacturerId, Long serialNumber, 
            Byte deviceTypeId, Byte versionId, byte[] key) 
            throws DeviceException;

    boolean hasKey();

    Short getManufacturer();
    Byte getMedium();
}
