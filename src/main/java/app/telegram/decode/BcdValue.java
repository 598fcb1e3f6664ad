/*
 * Holds a signed decimal number as packed BCD bytes. The lowest byte comes first and each byte
 * holds two digits, the lower digit in the low nibble. The constructors range-check a long and
 * encode it, while configure overwrites the bytes straight from a FrameReader. getValue decodes
 * whatever bytes are held each time it is called. The digit type decides the byte count and the
 * allowed range; a negative value is marked by 0xF in the high nibble of the last byte.
 */
package app.telegram.decode;

import app.errors.DataException;
import app.errors.DeviceException;
import app.errors.DeviceStateException;

public class BcdValue extends AbstractDataRecord {

    /**
     * Packed digits sized by byteLengthOf(dataType); configure replaces the whole array.
     */
    private byte[] digits;

    public BcdValue(DataFieldType dataType) throws DeviceException, DataException {
        this(dataType, 0);
    }

    /**
     * Two digits fit per byte, so each length is half the digit count; for example Digit12Bcd
     * gives 6. Any other field type raises DataException.
     */
    private static int byteLengthOf(DataFieldType dataType) throws DataException {
        int byteLength;
        switch (dataType) {
            case Digit2Bcd:
                byteLength = 1;
                break;
            case Digit4Bcd:
                byteLength = 2;
                break;
            case Digit6Bcd:
                byteLength = 3;
                break;
            case Digit8Bcd:
                byteLength = 4;
                break;
            case Digit12Bcd:
                byteLength = 6;
                break;
            default:
                throw new DataException("MBusDataCoding not supported by this type; " + dataType);
        }
        return byteLength;
    }

    /**
     * Returns null when a stored nibble is not a decimal digit, which can happen after configure
     * because read bytes are not validated.
     */
    public Long getValue() {
        return decodeDigits(digits);
    }

    public int getByteLength() throws DataException {
        return byteLengthOf(dataType);
    }

    public long getMaxValue() throws DataException {
        long max;
        switch (dataType) {
            case Digit2Bcd:
                max = 99;
                break;
            case Digit4Bcd:
                max = 9999;
                break;
            case Digit6Bcd:
                max = 999999;
                break;
            case Digit8Bcd:
                max = 99999999;
                break;
            case Digit12Bcd:
                max = 999999999999L;
                break;
            default:
                throw new DataException(String.format("MBusDataCoding not supported by this type; %1s", dataType));
        }
        return max;
    }

    /**
     * One digit fewer than getMaxValue because the top nibble is taken by the 0xF sign marker;
     * Digit2Bcd holds -9 as the single byte 0xF9.
     */
    public long getMinValue() throws DataException {
        long min;
        switch (dataType) {
            case Digit2Bcd:
                min = -9;
                break;
            case Digit4Bcd:
                min = -999;
                break;
            case Digit6Bcd:
                min = -99999;
                break;
            case Digit8Bcd:
                min = -9999999;
                break;
            case Digit12Bcd:
                min = -99999999999L;
                break;
            default:
                throw new DataException("MBusDataCoding not supported by this type; " + dataType);
        }
        return min;
    }

    public BcdValue(DataFieldType dataType, long initialValue) throws DeviceException, DataException {
        super(dataType);
        checkRange(initialValue);
        digits = encodeDigits(initialValue, byteLengthOf(dataType));
    }

    private void checkRange(long value) throws DeviceException, DataException {
        long minValue = getMinValue();
        long maxValue = getMaxValue();

        if (value < minValue || value > maxValue)
            throw new DeviceException(String.format("The MBusDataCoding %1s allows numeric range %2s to %3s. Value was: %4s", dataType, minValue, maxValue, value));
    }

    /**
     * Writes the magnitude two digits per byte, starting from the lowest. For a negative value,
     * the high nibble of the last byte becomes 0xF instead of a digit. Example: 1234 in 2 bytes
     * gives {0x34, 0x12}, and -123 gives {0x23, 0xF1}. Digits beyond the byte capacity are
     * dropped, which checkRange keeps from happening in the constructor.
     */
    private static byte[] encodeDigits(long value, int bytes) {
        long divisior = 10;
        boolean isNegativeValue = value < 0;
        value = isNegativeValue ? value * -1 : value;
        byte[] digits = new byte[bytes];
        for (int i = 0; i < digits.length; i++) {
            digits[i] = (byte)(value % divisior);
            value /= 10;
            if (isNegativeValue && i == digits.length - 1)
                digits[i] |= (byte)(0xF << 4);
            else {
                digits[i] |= (byte)(value % divisior << 4);
                value /= 10;
            }
        }
        return digits;
    }

    /**
     * Reverses encodeDigits by adding each nibble times a rising power of ten, low nibble first. A
     * 0xF high nibble in the last byte negates the total, so {0x23, 0xF1} yields -123. Any other
     * nibble above 9 returns null.
     */
    private static Long decodeDigits(byte[] digits) {
        long decP = 0;
        long value = 0;
        for (int i = 0; i < digits.length; i++) {
            long unitLow = digits[i] & 0xF;
            if (unitLow > 9)
                return null;
            value += (long)(unitLow * Math.pow(10, decP++));
            long unitHigh = (digits[i] & 0xFF) >> 4;
            if (unitHigh == 0xF && i == digits.length - 1)
                value *= -1;
            else {
                if (unitHigh > 9)
                    return null;
                value += (long)(unitHigh * Math.pow(10, decP++));
            }
        }
        return value;
    }

    @Override
    public void configure(FrameReader data) throws DeviceStateException {
        if (data == null)
            throw new IllegalArgumentException("data");

        try {
            // Reads exactly the type's byte count with no range check. Any failure, including an
            // unsupported type, is rethrown as DeviceStateException.
            digits = data.readBytes(byteLengthOf(dataType));
        }
        catch (Exception ex) {
            throw new DeviceStateException("decode failed", ex);
        }
    }
}
