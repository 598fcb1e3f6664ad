package kmp.message;

import kmp.error.KmpException;
import app.telegram.model.KmpBuffer;
import app.telegram.model.KmpPayload;
import lombok.SneakyThrows;

/**
 * This class represents a KMP message address up to and including version 2 (top two bits are not set or less than 64)
 */
public class KmpAddress implements KmpPayload {

    /**
     * Holds only the low six bits; the top two bits of an address above 63 are kept in
     * extensionBits.
     */
    private byte address;
    private byte extensionBits;
    private boolean hasExtension;

    /**
     * Gets the address byte of the KMP address.
     *
     * @return The address byte of the KMP address.
     */
    public byte getAddress() {

        if (!hasExtension) {
            return address;
        }

        // Recombines the two parts, e.g. 0x45 is stored as 0x05 plus extension 0x40 and returned
        // as 0x45.
        return (byte)(address | extensionBits);
    }

    public KmpAddress() {
    }

    public KmpAddress(byte address) {
        setAddress(address);
    }

    /**
     * Sets the address value. 0xFE is reserved for {@link KmpExtendedAddress}.
     *
     * @param addressValue The address value
     */
    @SneakyThrows
    public void setAddress(byte addressValue) {
        // 0xFE marks an extended address header, which KmpExtendedAddress writes and reads itself.
        if (addressValue == (byte)0xFE) {
            throw new KmpException("Address 0xFE must only be used for KmpExtendedAddress");
        }

        address = (byte)(addressValue & (byte)0x3F);

        // Addresses above 63 keep their two top bits as extension
        if ((addressValue & 0xFF) > 63) {
            extensionBits = (byte)(addressValue & (byte)0xC0);
            hasExtension = true;
        } else {
            hasExtension = false;
        }
    }

    /**
     * Writes the {@link #getAddress()} byte into the {@link KmpBuffer}.
     *
     * @param data The KmpBuffer to write to
     */
    @Override
    public void write(KmpBuffer data) {
        data.writeByte(getAddress());
    }

    /**
     * Decodes the address byte and sets the {@link #getAddress()} property.
     *
     * @param data The KMP data buffer to read the message's address field from
     * @throws KmpException Throws a kmp specific exception
     */
    @Override
    public void read(KmpBuffer data) throws Exception {
        // A missing address byte fails with a KmpException before anything is read.
        if (!data.hasBytes(1)) {
            throw new KmpException("Failure in input data");
        }
        byte addressByte = data.readByte();
        setAddress(addressByte);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Exact class match, so an instance of a subclass is never equal to a plain KmpAddress.
        if (o == null || KmpAddress.class != o.getClass()) {
            return false;
        }

        KmpAddress that = (KmpAddress)o;

        if (address != that.address) {
            return false;
        }
        if (extensionBits != that.extensionBits) {
            return false;
        }

        return hasExtension == that.hasExtension;
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals, so equal addresses hash alike.
        int result = address;
        result = 31 * result + extensionBits;
        result = 31 * result + (hasExtension ? 1 : 0);
        return result;
    }

    @Override
    public String toString() {
        // Shows the recombined byte as two hex digits.
        return String.format(
                "KmpAddress: Address = %02X", getAddress()
        );
    }
}
