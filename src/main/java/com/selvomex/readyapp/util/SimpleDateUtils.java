/*
 * Parses and formats dates with the single pattern yyyy-MM-dd'T'HH:mm:ss, which has no zone or
 * fraction. One shared formatter is used, and every use locks on it.
 */
package com.selvomex.readyapp.util;

import android.annotation.SuppressLint;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SimpleDateUtils {
    private static final SimpleDateFormat dateFormat;

    static {
        createFormat("yyyy-MM-dd'T'HH:mm:ssz");
        createFormat("yyyy-MM-dd'T'HH:mm:ss.Sz");
        createFormat("yyyy-MM-dd'T'HH:mm:ss.SSz");
        createFormat("yyyy-MM-dd'T'HH:mm:ss.SSSz");
        createFormat("yyyy-MM-dd");
        createFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        dateFormat = createFormat("yyyy-MM-dd'T'HH:mm:ss");
    }

    @SuppressLint("SimpleDateFormat")
    private static SimpleDateFormat createFormat(String pattern) {
        // No locale or zone is given, so the device's default locale and time zone apply, and a
        // parsed time is read as local time.
        return new SimpleDateFormat(pattern);
    }

    /**
     * DateFormat.parse may stop before the end of the text, so "2015-07-15T10:00:00Z" parses with
     * the Z ignored, as local time.
     */
    public static Date parseDate(String date) throws ParseException {
        synchronized (dateFormat) {
            return dateFormat.parse(date);
        }
    }

    public static String formatDate(Date date) {
        synchronized (dateFormat) {
            return dateFormat.format(date);
        }
    }
}
