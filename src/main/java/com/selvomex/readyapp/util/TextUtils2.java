/*
 * String helpers for blank checks, character counting, joining info-code labels with reverse-flow
 * codes first, and zero-padding digit runs.
 */
package com.selvomex.readyapp.util;

import com.selvomex.readyapp.App;

import app.meter.alarm.InfoCode;
import app.meter.alarm.InfoCodeEntry;

import java.util.List;
import java.util.Locale;

public class TextUtils2 {

    public static  Boolean isNullOrBlank(String str) {
        if (str == null) return true;
        return isBlank(str);
    }

    /**
     * str must be non-null, and isNullOrBlank adds that check. trim strips characters up to and
     * including space, so a string of only spaces or tabs counts as blank.
     */
    public static Boolean isBlank(String str) {
        return str.trim().isEmpty();
    }

    public static int countChar(char c, CharSequence sequence) {
        int count = 0;
        for (int i = 0; i < sequence.length(); i++) {
            if (sequence.charAt(i) == c) {
                ++count;
            }
        }
        return count;
    }



    public static String joinFlagDescriptions(List<InfoCodeEntry> flags) {
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        InfoCode reverseFlag = null;
        // Reverse-flow codes are held back and placed first; if several are present, only the last
        // one is kept. For example, [A, Reverse, B] gives "Reverse, A, B" in their labels.
        for (InfoCodeEntry f : flags) {
            if (f.infoCode == InfoCode.Reverse || f.infoCode == InfoCode.FlowMeterV1WrongFlowDirection ||
                    f.infoCode == InfoCode.FlowMeterV2WrongFlowDirection) {
                //Save for moving first
                reverseFlag = f.infoCode;
            } else {
                if (!first) sb.append(", ");
                else first = false;
                sb.append(RegisterFormatter.alarmLabel(f.infoCode, App.getInstance()));
            }
        }
        if (reverseFlag != null)
            return RegisterFormatter.alarmLabel(reverseFlag, App.getInstance()) + (sb.length() > 0 ? ", " + sb.toString() : "");
        else
            return sb.toString();
    }

    /**
     * Pads each run of up to 18 digits to 18 characters, so that plain string comparison orders
     * embedded numbers numerically. For example, "A12-3" becomes
     * "A000000000000000012-000000000000000003". A null or blank input gives "".
     */
    public static String zeroPadNumbers(String str) {
        if (isNullOrBlank(str)) return "";
        StringBuilder data = new StringBuilder();
        StringBuilder currentNumber = new StringBuilder();
        for (char c : str.toCharArray()) {
            if (Character.isDigit(c)) {
                currentNumber.append(c);
            } else {
                // Numbers longer than 18 digits are kept as is as they could overrun a 64bit long
                if (currentNumber.length() > 0) {
                    // A run of up to 18 digits always fits in a long, whose maximum has 19 digits,
                    // so parseLong cannot overflow here.
                    if (currentNumber.length() <= 18) {
                        long num = Long.parseLong(currentNumber.toString());
                        data.append(String.format(Locale.ROOT, "%018d", num));
                    } else {
                        data.append(currentNumber.toString());
                    }
                    currentNumber.setLength(0);
                }
                data.append(c);
            }
        }
        // Last check for long so that we don't miss one if it is the last char
        if (currentNumber.length() > 0) {
            if (currentNumber.length() <= 18) {
                long num = Long.parseLong(currentNumber.toString());
                data.append(String.format(Locale.ROOT, "%018d", num));
            } else {
                data.append(currentNumber.toString());
            }
        }
        return data.toString();
    }
}
