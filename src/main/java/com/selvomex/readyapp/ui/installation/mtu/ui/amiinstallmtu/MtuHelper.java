package com.selvomex.readyapp.ui.installation.mtu.ui.amiinstallmtu;

import android.content.Context;

import com.selvomex.meterdriver.kmp.commands.mtucommand.ErrorCode;
import com.selvomex.readyapp.R;
import com.selvomex.readyapp.util.TextUtils2;

import app.util.AppLog;
import kmp.message.Unit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * View/presentation helpers for MTU UIs
 */
public class MtuHelper {
    /**
     * Log tag; it is spelled "MTUHelper", unlike the class name.
     */
    private static final String CLASS_NAME = "MTUHelper";


    /**
     * Format a power of ten for display.
     *
     * @param power the power of 10 to be formatted.
     * @return if power is non-negative format as integer,
     * otherwise return full power as fraction.
     */
    public static String formatPowerOfTen(int power) {
        String displayedValue;
        // Non-negative powers are cast to int so they print without a decimal part, e.g. 3 gives
        // "1000". Only powers 0 to 9 fit in an int.
        if (power >= 0) {
            displayedValue = String.valueOf((int) Math.pow(10, power));
        } else {
            // Negative powers stay double and print as decimals, e.g. -2 gives "0.01".
            displayedValue = String.valueOf(Math.pow(10, power));
        }
        return displayedValue;
    }

    /**
     * The powers of ten from -3 to 4.
     *
     * @return list of powers of ten.
     */
    static List<String> powersOfTen() {
        List<String> decimals = new ArrayList<>();
        int startNumber = -3;
        int endNumber = 4;

        // The bound is inclusive, giving 8 entries: "0.001" up to "10000".
        for (int exponent = startNumber; exponent < endNumber + 1; exponent++) {
            decimals.add(formatPowerOfTen(exponent));
        }

        return decimals;
    }

    /**
     * Get the volume unit names used in this app.
     *
     * @return list of enum names.
     */
    static List<String> volumeUnitNames() {
        // Arrays.asList returns a fixed-size list, so callers cannot add or remove units.
        return Arrays.asList(Unit.USgal.name(),
                             Unit.ImpGal.name(),
                             Unit.l.name(),
                             Unit.ft3.name(),
                             Unit.m3.name());
    }

    /**
     * Get the default volume unit
     * used in this app.
     *
     * @return enum name.
     */
    public static String defaultUnitName() { return Unit.USgal.name(); }

    public static boolean isVolumeUnit(String unitName) {
        // Matching is by exact, case-sensitive enum name. A null name returns false.
        return volumeUnitNames().contains(unitName);
    }

    /**
     * Get the pretty version of an MTU error code.
     *
     * @param context context used to resolve the message strings
     * @param serverError the name of the MTU error code
     * @return the message for the error code
     */
    public static String getErrorMessage(Context context, String serverError) {
        if (context == null) {
            throw new IllegalArgumentException("Missing context");
        }
        // Null and blank codes are logged and mapped to the generic unknown message, not parsed.
        if (TextUtils2.isNullOrBlank(serverError)) {
            AppLog.logVerbose(CLASS_NAME,"Unknown error: " + serverError);
            return context.getString(R.string.error_unknown);
        }
        try {
            // valueOf throws for any name that is not an ErrorCode constant. The catch below turns
            // that into the unknown message.
            ErrorCode e = ErrorCode.valueOf(serverError);
            switch (e) {
                // DataReady is a success state, so it maps to "ok" rather than an error text.
                case DataReady:
                    return context.getString(R.string.ok);
                case NoDeviceError:
                    return context.getString(R.string.three_wire_error_no_device);
                case MessageDeviceTypeError:
                    return context.getString(R.string.three_wire_error_msg_device_type);
                case MessageLengthError:
                    return context.getString(R.string.three_wire_error_msg_length);
                case MessageFrameError:
                    return context.getString(R.string.three_wire_error_msg_frame);
                case MessageParityError:
                    return context.getString(R.string.three_wire_error_msg_parity);
                case TimeoutError:
                    return context.getString(R.string.three_wire_error_timeout);
                case Error:
                    return context.getString(R.string.three_wire_error_unknown);
                case ShortCircuitErrorClkData:
                    return context.getString(R.string.three_wire_error_short_circuit_clk_data);
                case ShortCircuitErrorDataGnd:
                    return context.getString(R.string.three_wire_error_short_circuit_data_gnd);
                case PowerOverloadError:
                    return context.getString(R.string.three_wire_error_power_overload);
                default:
                    // Codes that parse but are not listed get error_unknown_title, a different
                    // string from the unparseable case.
                    return context.getString(R.string.error_unknown_title);
            }
        } catch (Exception e) {
            AppLog.logError(CLASS_NAME,"Unknown error: " + serverError, e);
            return context.getString(R.string.error_unknown);
        }
    }
}
