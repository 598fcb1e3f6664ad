/*
 * Fixes the digit type at eight, so values run from -9999999 to 99999999 in four bytes.
 */
package app.telegram.decode;

import app.errors.DataException;
import app.errors.DeviceException;

public class EightDigitBcdValue extends BcdValue {
    public EightDigitBcdValue(long initialValue) throws DeviceException, DataException {
        super(DataFieldType.Digit8Bcd, initialValue);
    }
}
