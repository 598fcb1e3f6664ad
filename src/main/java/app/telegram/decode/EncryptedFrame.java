/*
 * Adds decryption from a key plus header fields to reader-based configuration, and exposes the
 * frame's manufacturer and medium.
 */
package app.telegram.decode;

import app.errors.DeviceException;

public interface EncryptedFrame extends ConfigurableFrame {
    /**
     * Gets plaintext from frame which was encrypted.
     */
    byte[] decrypt(byte[] key, Short manufacturerId, Long serialNumber, 
            Byte versionId, Byte deviceTypeId, byte[] payload) 
            throws DeviceException;

    boolean hasKey();

    Short getManufacturer();
    Byte getMedium();
}
