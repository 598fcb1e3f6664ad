/*
 * String helpers for address-like text. They pull the leading name or the first number out of a
 * string with precompiled regexes, join non-blank parts with a comma, append an index suffix to a
 * street, and round a double to six decimal places.
 */
package com.selvomex.readyapp.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TextHelper {

    /**
     * Skips leading digits and whitespace, then captures the first run of non-digits. Example: "12
     * Main Street 5" captures "Main Street ", which is trimmed to "Main Street".
     */
    static Pattern namePattern = Pattern.compile("^\\d*\\s*(\\D+)");

    /**
     * Lazily skips to the first run of digits and captures all of it. Example: "Main Street 5b"
     * gives "5".
     */
    static Pattern numberPattern = Pattern.compile("^.*?(\\d+)");

    public static String joinNonEmpty(String first, String second){
        // A blank first part yields "" even when second has text. Otherwise second is appended
        // after ", " only when it is non-blank.
        if(first == null || TextUtils2.isBlank(first))
            return "";
        return second == null || TextUtils2.isBlank(second) ? first : first+", "+second;
    }

    public static String extractNumber(String str){
        if(str == null)
            return null;
        String _str = str.trim();
        Matcher m = numberPattern.matcher(_str);
        if(m.find())
            return m.group(1).trim();
        return null;
    }

    public static String extractName(String str){
        if(str == null)
            return null;
        String _str = str.trim();
        Matcher m = namePattern.matcher(_str);
        if(m.find())
            return m.group(1).trim();
        return null;
    }

    public static double roundToMicro(double d){
        int scale = 6;
        // Scales by 10^6, rounds to a long and scales back. Example: 1.23456789 becomes
        // 1234567.89, rounds to 1234568, and comes back as 1.234568.
        return Math.round(d * Math.pow(10, scale)) / Math.pow(10, scale);
    }

    /**
     * A non-blank houseNumber replaces street entirely; a null or blank street comes back unchanged.
     */
    public static String appendIndex(String street, String houseNumber, int number) {
        // Example: ("Main St", null, 3) gives "Main St #3", and ("Main St", "12A", 3) gives "12A
        // #3".
        if(street != null && !TextUtils2.isBlank(street)) {
            if(houseNumber != null && !TextUtils2.isBlank(houseNumber))
                return houseNumber + " #" + number;
            street += " #"+number;
        }
        return street;
    }
}
