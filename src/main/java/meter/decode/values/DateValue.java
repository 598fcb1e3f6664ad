/*
 * Decodes the raw bytes as a packed date and stores UTC midnight of that day as epoch milliseconds
 * in value and text, or flags it invalid.
 */
package meter.decode.values;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Parsed M-Bus date value.
 */
public class DateValue extends DataValue
{
    // --------------------------------------------------------------------
    // Constructor
    // --------------------------------------------------------------------

    /**
     * Initializes a new instance of the DateValue class.
     *
     * @param rawBytes   Raw bytes of the value.
     * @param definition Data definition property value.
     */
    public DateValue(byte[] rawBytes, DataDefinition definition) throws Exception
    {
        super(definition.unit, definition.name);

        long number = NumberValue.decodeUnsigned(rawBytes);

        scale = definition.scale;
        value = new BigDecimal(number).scaleByPowerOfTen(definition.scale);

        text = Long.toString(number);

        short type = value.shortValue();
        // An all-ones field marks no date; invalid then leaves value and text holding the raw
        // number.
        if(type == (short)0xFFFF)
        {
            markInvalid();
            return;

        }

        // Day sits in bits 0-4 and month in bits 8-11, while the two-digit year is split between
        // bits 5-7 (low part) and bits 12-15 (high part). For 0x2A0F, day is 15, month is 10 and
        // year is 0 | 16 = 16.
        int day = type & 0x1F;
        int month = (type & 0x0F00) >> 8;
        int year = ((type & 0xE0) >> 5) | ((type & 0xF000) >> 9);

        // The year field can reach 127, so values above 99 are rejected as well.
        if (day < 1 || day > 31 || month < 1|| month > 12 || year < 0|| year > 99)
        {
            markInvalid();
            return;
        }

        var cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

        cal.set(year + 2000, month - 1, day, 0, 0, 0);

        cal.set(java.util.Calendar.MILLISECOND, 0);


        Date date = cal.getTime();
        value = new BigDecimal(date.getTime());
        text = Long.toString(date.getTime());
    }

    private void markInvalid()
    {
        this.invalid = true;
    }
}
