/*
 * Pulls the trailing numeric code from a barcode string, returning the digits matched at the very
 * end of the input, or an empty string when there is none.
 */
package com.selvomex.readyapp.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CodeParser {

    public static String extractTrailingCode(String barcodeString){
        String result = "";
        // Five to eight digits anchored at the end of input, where \Z also allows a final line
        // terminator. Example: "ABC123456789" has nine trailing digits, so the first start that
        // reaches the end is at '2' and the result is "23456789".
        Pattern pattern = Pattern.compile("([0-9]{5,8})\\Z");
        Matcher m = pattern.matcher(barcodeString);
        if (m.find())
            result = m.group(1);
        return result;
    }

}
