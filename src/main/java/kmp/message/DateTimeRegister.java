/*
 * Seven-byte date-time register: a flag byte, then two-digit year, month, day, hour, minute and
 * second. formatDate validates the six time fields by strict parsing and renders them as
 * yyyy-MM-ddTHH:mm:ss; decodeData uses it to reject impossible dates, and getText uses it for
 * display.
 */
package kmp.message;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import kmp.error.KmpException;
import app.telegram.model.KmpBuffer;

public class DateTimeRegister extends KmpRegister {

    public byte flag;
    public byte year, month, day, hour, minute, second;

    public DateTimeRegister() {
        length = 7;
    }

    private static String formatDate(byte year, byte month, byte day, byte hour, byte minute, byte second) throws KmpException {

        // Years 100 to 127 fit in a byte but are rejected here as not two-digit.
        if (year > 99) {
            throw new KmpException("Invalid year parameter");
        }

        try {
            String kmpDate = String.format(
                    Locale.getDefault(), "%02d/%02d/%02d %02d:%02d:%02d", month, day, year, hour, minute, second);

            SimpleDateFormat kmpSdf = new SimpleDateFormat("MM/dd/yy HH:mm:ss", Locale.getDefault());
            SimpleDateFormat iecSdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
            // Two-digit years fall in the century starting 1980, so year 24 becomes 2024 and year
            // 85 becomes 1985.
            kmpSdf.set2DigitYearStart(kmpSdf.parse("01/01/1980 00:00:00"));
            // Strict parsing turns out-of-range fields such as month 13 or 31 April into a
            // ParseException.
            kmpSdf.setLenient(false);

            // Example: year 24, month 3, day 5, 14:07:00 gives 2024-03-05T14:07:00.
            return iecSdf.format(kmpSdf.parse(kmpDate));
        } catch (ParseException ex) {
            throw new KmpException("Not possible to parse date.");
        }
    }

    @Override
    public String getText() {
        try {
            return getDateTime();
        } catch (KmpException e) {
            // Invalid stored fields give null text instead of an exception.
            return null;
        }
    }

    public String getDateTime() throws KmpException {
        return formatDate(year, month, day, hour, minute, second);
    }

    @Override
    public void encodeData(KmpBuffer data) {
        data.writeByte(flag);
        data.writeByte(year);
        data.writeByte(month);
        data.writeByte(day);
        data.writeByte(hour);
        data.writeByte(minute);
        data.writeByte(second);
    }


    @Override
    protected void decodeData(KmpBuffer data) throws Exception {
        Byte flag = data.readByte();
        Byte year = data.readByte();
        Byte month = data.readByte();
        Byte day = data.readByte();
        Byte hour = data.readByte();
        Byte minute = data.readByte();
        Byte second = data.readByte();
        // Validation runs before any field is assigned, so a bad date leaves the register's fields
        // unchanged; the flag byte is not checked.
        try {
            formatDate(year, month, day, hour, minute, second);
        } catch (KmpException e) {
            throw data.newExceptionWithCause("Failed to decode date time values. Not a valid date", e);
        }
        this.flag = flag;
        this.year = year;
        this.month = month;
        this.day = day;
        this.hour = hour;
        this.minute = minute;
        this.second = second;
    }
}
