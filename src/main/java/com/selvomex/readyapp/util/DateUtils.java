/*
 * Converts between Date and the API's ISO-style date strings, always in UTC. Strings with a time
 * part have their zone suffix rewritten to a GMT offset and their fraction padded or cut to three
 * digits. They are then tried against four patterns that differ only in fraction length. Strings
 * without a 'T' are read as a plain yyyy-MM-dd date at UTC midnight. The SimpleDateFormat
 * instances are shared statics, so every use locks on the instance, since that class is not safe
 * for concurrent use.
 */
package com.selvomex.readyapp.util;

import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtils {
    private static final SimpleDateFormat parseFormats[];
    private static final SimpleDateFormat dateOnlyFormat;
    private static final SimpleDateFormat utcFormat;
    private static final DateTimeFormatter timestampFormatter = ISODateTimeFormat.dateTime();

    static {
        parseFormats = new SimpleDateFormat[]{
                createFormat("yyyy-MM-dd'T'HH:mm:ssz"),
                createFormat("yyyy-MM-dd'T'HH:mm:ss.Sz"),
                createFormat("yyyy-MM-dd'T'HH:mm:ss.SSz"),
                createFormat("yyyy-MM-dd'T'HH:mm:ss.SSSz")
        };
        dateOnlyFormat = createFormat("yyyy-MM-dd");
        utcFormat = createFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
    }

    private static SimpleDateFormat createFormat(String pattern) {
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f;
    }

    public static Date parseDate(String date) throws ParseException {

        if (date.indexOf('T') >= 0) {
            /*
            The API gives us timezone information
            as 2015-07-15T00:00:00+02:00, which is rewritten
            to GMT+02:00 so that SimpleDateFormat can parse it.
            */

            if (date.endsWith("Z")) {
                // Example: "2015-07-15T10:00:00.1234Z" loses the Z, is cut to
                // "2015-07-15T10:00:00.123", and becomes "2015-07-15T10:00:00.123GMT-00:00". The
                // fraction is fixed before the suffix is added because stripExcessFraction counts
                // every character after the '.' up to the end of the string.
                date = date.substring(0, date.length() - 1);
                date = stripExcessFraction(date);
                date += "GMT-00:00";
            } else {
                // Assumes the string ends with a six-character offset such as "+02:00".
                // "2015-07-15T00:00:00+02:00" becomes "2015-07-15T00:00:00GMT+02:00".
                String offset = date.substring(date.length() - 6, date.length());
                date = date.substring(0, date.length() - 6);
                date = stripExcessFraction(date);
                date += "GMT" + offset;
            }

            synchronized (parseFormats) {
                // Patterns are tried in order and the first one that parses wins. Each failure is
                // swallowed so that the next pattern can try.
                for (SimpleDateFormat f : parseFormats) {
                    try {
                        return f.parse(date);
                    } catch (ParseException ex) {
                        // Continue
                    }
                }
            }

            throw new ParseException("Could not parse date string: " + date, 0);
        } else {
            synchronized (dateOnlyFormat) {
                return dateOnlyFormat.parse(date);
            }
        }
    }

    /**
     * If a date string contains a ridiculously long fractions of
     * seconds (i.e. more than 3 digits after the .), we just strip
     * them. There is no way we're ever gonna be able to handle that level
     * of accuracy with ms-accuracy java.util.Date's anyway.
     */
    private static final String stripExcessFraction(String date) {
        int i = date.indexOf('.');
        if (i > 0) {
            int fracDigits = date.length() - i - 1;
            if (fracDigits > 3) {
                int digitsToStrip = fracDigits - 3;
                date = date.substring(0, date.length() - digitsToStrip);
            } else if (fracDigits > 0 && fracDigits < 3) {
                date = date + "000".substring(fracDigits);
            }
            return date;
        } else {
            return date;
        }
    }

    /**
     * The trailing Z is a literal. It matches the output because createFormat sets this format's
     * zone to UTC.
     */
    public static String formatUtc(Date d) {
        synchronized (utcFormat) {
            return utcFormat.format(d);
        }
    }

    public static String formatTimestamp(Date d) {
        return timestampFormatter.print(d.getTime());
    }
}
