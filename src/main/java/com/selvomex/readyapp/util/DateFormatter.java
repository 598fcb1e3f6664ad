/*
 * Formats a Date with the device's locale and user date and time settings, obtained from
 * android.text.format.DateFormat, producing a date string, a time string, or both.
 */
package com.selvomex.readyapp.util;

import android.content.Context;
import android.text.format.DateFormat;

import java.util.Date;

public class DateFormatter {

    public static String formatDate(Context context, Date date){
        java.text.DateFormat dateFormat = DateFormat.getDateFormat(context);
        return dateFormat.format(date);
    }

    public static String formatDateTime(Context context, Date date){
        // Date and time joined by one space, each formatted separately with the device's current
        // settings.
        return formatDate(context, date)+" "+formatTime(context, date);
    }

    public static String formatTime(Context context, Date date){
        java.text.DateFormat dateFormat = DateFormat.getTimeFormat(context);
        return  dateFormat.format(date);
    }
}
