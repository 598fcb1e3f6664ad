package app.telegram.decode;

public class ManufacturerCheck {

    /**
     * Check if the supplied manufacturer string is contained in the known codes
     * @param manufacturerString The string to check
     * @return true if found, otherwise false
     */
    public static boolean isKnownManufacturer(String manufacturerString) {

        try {
            // A null string, or one not 3 characters long, makes encodeManufacturer throw, and
            // this returns false.
            return isKnownCode(ManufacturerCode.encodeManufacturer(manufacturerString).shortValue());

        } catch (IllegalArgumentException arg) {
            // Ignore and return false
            return false;
        }
    }

    /**
     * Only these two codes count as known.
     */
    public static boolean isKnownCode(short code) {
        return code == 0x2C2D || code == 0x2C37;
    }

}
