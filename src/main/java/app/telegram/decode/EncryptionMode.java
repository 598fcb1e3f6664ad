/*
 * Encryption modes keyed by a numeric code; fromCode scans every value and throws
 * IllegalArgumentException for any code other than 0, 2, 3 or 5.
 */
package app.telegram.decode;

public enum EncryptionMode {
    NoEncryption(0),
    Mode2(2),
    Mode3(3),
    Mode5(5);

    private final byte code;

    EncryptionMode(int code) {
        this.code = (byte)code;
    }

    public static EncryptionMode fromCode(byte code) {
        for (EncryptionMode mode : EncryptionMode.values())
            if (mode.code == code)
                return mode;

        throw new IllegalArgumentException();
    }
}
