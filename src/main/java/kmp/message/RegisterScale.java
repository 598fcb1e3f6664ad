package kmp.message;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import app.telegram.model.KmpBuffer;
import app.telegram.model.KmpPayload;

/**
 * The register scale allows scaling of the register value
 */
public class RegisterScale implements KmpPayload {

    /**
     * Bit flags where leftmost determines value sign, 2nd leftmost determines the sign of exponent, and 6 least
     * significant bits determines the exponent value
     */
    private byte flags;

    public RegisterScale() {
    }


    /**
     * false   = (exponent > 0), hence multiply
     * true    = (exponent < 0), hence divide
     */
    public boolean isNegativeExponent() {
        return (flags & 0x40) == 0x40;
    }

    /**
     * false   = (value > 0)
     * true    = (value < 0)
     */
    public boolean isNegative() {
        return (flags & 0x80) == 0x80;
    }

    /**
     * 6 least significant bits represents the exponent value, the exponents sign is calculated separately from 'signOfExponent' flag
     */
    public byte getExponent() {
        return (byte)(flags & 0x3F);
    }


    public RegisterScale(boolean isNegative, int exponent) {

        // Sign and magnitude are stored apart, e.g. exponent -3 with a negative value gives flags
        // 0xC3.
        int numericExponent = exponent < 0 ? -exponent : exponent;
        if (numericExponent > 0x3F) {
            throw new IllegalArgumentException(String.format("The numeric value of exponent (%d) must not exceed 63", exponent));
        }

        setNegative(isNegative);
        setExponentNegative(exponent < 0);
        setExponent((byte)numericExponent);
    }

    public void setExponentNegative(boolean signOfExponent) {
        if (signOfExponent) {
            flags |= 0x40;
        } else {
            // 0xBF clears only the exponent sign bit.
            flags &= 0xBF;
        }
    }

    public void setNegative(boolean isNegative) {
        if (isNegative) {
            flags |= 0x80;
        } else {
            // 0x7F clears only the value sign bit.
            flags &= 0x7F;
        }
    }

    public void setExponent(byte magnitude) {
        // Replaces the six magnitude bits and keeps both sign bits.
        flags = (byte)((magnitude & 0x3f) | (flags & 0xC0));
    }

    /**
     * The sign/exponent byte as it goes on the wire.
     */
    public byte getSignExponent() {
        return flags;
    }

    @Override
    public void read(KmpBuffer data) throws Exception {
        if (data == null) {
            throw new IllegalArgumentException("data");
        }

        flags = data.readByte();
    }

    @Override
    public void write(KmpBuffer data) {
        if (data == null) {
            throw new IllegalArgumentException("data");
        }

        data.writeByte(flags);
    }

    public String formatValue(long rawValue) {
        return formatScaled(scaleValue(rawValue));
    }

    public double scaleValue(long rawValue) {
        double dValue = rawValue;
        // Used only for a negative exponent, rounded to that many decimals, e.g. 12345 with
        // exponent -2 gives 123.45.
        double scaled = new BigDecimal(Math.pow(10.0, -getExponent()) * dValue).setScale(getExponent(), RoundingMode.HALF_EVEN).doubleValue();

        // A positive exponent leaves the raw value here; formatScaled applies the multiplication.
        if (isNegativeExponent()) {
            dValue = scaled;
        }

        // The sign is applied after scaling.
        if (isNegative()) {
            dValue = -dValue;
        }

        return dValue;
    }

    public String formatScaled(double dValue) {
        String result;
        if (isNegativeExponent()) {
            // Prints exactly exponent decimals, e.g. 123.45 with exponent -2 gives "123.45";
            // English locale fixes the decimal point.
            result = String.format(Locale.ENGLISH, "%." + getExponent() + "f", dValue);
        } else {
            DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance(Locale.ENGLISH);
            DecimalFormat f = new DecimalFormat("0", symbols);
            f.setMaximumFractionDigits(340);
            // The positive exponent multiplies here, e.g. 12 with exponent 3 gives "12000"; the
            // pattern "0" adds no grouping.
            result = f.format(dValue * Math.pow(10.0, getExponent()));
        }

        return result;
    }
}
