/*
 * Register storing an unsigned magnitude of length bytes, with the sign and decimal exponent kept
 * in the scale byte. The public constructor splits a signed int into such a scale and a magnitude
 * that must fit in length bytes, and getText applies the scale to the stored magnitude.
 */
package kmp.message;

import app.telegram.model.KmpBuffer;

public class NumericRegister extends KmpRegister {

    private long value;

    private void setValue(long newValue) {
        if (newValue > getMaxValue()) {
            throw new IllegalArgumentException(
                    String.format("Value must not exceed %s", getScale().scaleValue(getMaxValue()))
            );
        }

        value = newValue;
    }

    @Override
    public String getText() {
        return getScale().formatValue(value);
    }

    @Override
    protected void decodeData(KmpBuffer kmpData) {
        value = kmpData.readNumber(length);
    }

    @Override
    public void encodeData(KmpBuffer data) {
        data.writeNumber(value, length);
    }

    /**
     * Get the maximum value given the number of octets
     *
     * @return The maximal value for a numeric VIF
     */
    private long getMaxValue() {
        // Builds the largest unsigned value of length bytes: length 2 gives 0xFF, then 0xFFFF,
        // i.e. 65535.
        long maxValue = 0;
        for (int i = 1; i <= length; i++) {
            maxValue <<= 8;
            maxValue += 0xFF;
        }
        return maxValue;
    }

    public long getRawValue() {
        return value;
    }

    public NumericRegister(
            RegisterId registerId, Unit unit, byte length, int exponent, int value
    ) {
        this(registerId, unit, length);
        setScale(new RegisterScale(value < 0, exponent));
        // Example: value -1234 with exponent -2 stores 1234 under a scale marked negative, and
        // getText gives -12.34.
        setValue(value < 0 ? ((long)value * -1) : (long)value);
    }

    private NumericRegister(RegisterId register, Unit unit, byte length) {
        this.registerId = register;
        this.unit = unit;
        this.length = length;
    }

    public NumericRegister() {
    }
}
