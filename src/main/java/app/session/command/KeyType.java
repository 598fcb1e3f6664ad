/*
 * Gives each meter key its wire byte. convert() returns the byte, and convert(byte) maps a byte
 * back through the shared lookup. Because that lookup is an instance method, callers need a
 * constant to call it on, as GetNonceCommand does with DataEncryptionKey.
 */
package app.session.command;

import meter.base.ByteEnum;
import meter.base.ByteEnumMap;

/**
 * The meter key an authenticated session message is signed with.
 */
public enum KeyType implements ByteEnum<KeyType> {
    DataEncryptionKey(0x00),
    GeneralPurposeKey1(0x01);

    /**
     * Built from the enum class, and shared by every constant's convert(byte).
     */
    private static ByteEnumMap<KeyType> lookup = new ByteEnumMap<>(KeyType.class);
    private final byte value;

    KeyType(int value) {
        this.value = (byte) value;
    }

    @Override
    public byte convert() {
        return value;
    }

    @Override
    public KeyType convert(byte value) {
        return lookup.get(value);
    }
}
