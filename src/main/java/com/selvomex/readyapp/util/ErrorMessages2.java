/*
 * Maps meter error codes and command name strings to localized labels from the app's string
 * resources. Both methods start from the literal "Unknown error" and replace it only when a
 * Context is given. A null Context therefore yields that untranslated text, while an unmatched
 * code or command yields the localized unknown string instead.
 */
package com.selvomex.readyapp.util;

import android.content.Context;

import com.selvomex.readyapp.R;
import com.selvomex.readyapp.order.status.ErrorCode;

public class ErrorMessages2 {


    public static String getMeterErrorMessage(ErrorCode err, Context appContext){
        // Kept when appContext is null, since no resources can be read without a Context.
        String formatted = "Unknown error";
        if (appContext != null) {
            switch (err) {
                case MODULE_COULD_NOT_BE_UPDATED:
                    formatted = appContext.getString(R.string.module_could_not_be_updated);
                    break;
                case COULD_NOT_FIND_ADDRESS_FOR_MODULE:
                    formatted = appContext.getString(R.string.could_not_find_address_for_module);
                    break;
                case COULD_NOT_SET_FREQUENCIES:
                    formatted = appContext.getString(R.string.could_not_set_frequencies);
                    break;
                case COULD_NOT_SET_VALVE_MODE:
                    formatted = appContext.getString(R.string.could_not_set_valve_mode);
                    break;
                case COULD_NOT_GET_VALUE:
                    formatted = appContext.getString(R.string.could_not_get_value);
                    break;
                case COULD_NOT_SET_VALUE:
                    formatted = appContext.getString(R.string.could_not_set_value);
                    break;
                case COMMUNICATION_ERROR:
                    formatted = appContext.getString(R.string.communication_error);
                    break;
                case INVALID_FREQUENCY:
                    formatted = appContext.getString(R.string.invalid_frequency);
                    break;
                case COULD_NOT_CONNECT:
                    formatted = appContext.getString(R.string.could_not_connect);
                    break;
                case COULD_NOT_ENABLE_AMI:
                    formatted = appContext.getString(R.string.could_not_enable_ami);
                    break;
                // UNKNOWN and the default branch give the same string, so any enum constant not
                // listed here also resolves to the localized unknown label rather than the English
                // fallback.
                case UNKNOWN:
                    formatted = appContext.getString(R.string.unknown);
                    break;
                default:
                    formatted = appContext.getString(R.string.unknown);
                    break;
            }
        }
        return formatted;

    }

    /**
     * Turns a command name into the label of the setting it changes. Matching is exact and
     * case-sensitive: "SetLeakLimit" gives the Leak string, but "setleaklimit" falls through to
     * the unknown label.
     */
    public static String getCommandLabel(String cmd, Context appContext){
        String formatted = "Unknown error";

        if (appContext != null) {
            // cmd must be non-null, because switching on a null String throws
            // NullPointerException.
            switch (cmd) {
                case "SetAmiFrequency":
                    formatted = appContext.getString(R.string.frequency);
                    break;

                case "SetAmbientTempHighLimit":
                    formatted = appContext.getString(R.string.ambient_temperature_high_limit);
                    break;

                case "SetAmbientTempLowLimit":
                    formatted = appContext.getString(R.string.ambient_temperature_low_limit);
                    break;

                case "SetLeakLimit":
                    formatted = appContext.getString(R.string.Leak);
                    break;

                case "SetBurstLimit":
                    formatted = appContext.getString(R.string.Burst);
                    break;

                // The AMR and AMI payload commands share the configuration label, so this text
                // alone does not tell them apart.
                case "ValidateExecutePayloadAmr":
                    formatted = appContext.getString(R.string.configuration);
                    break;

                case "ValidateExecutePayloadAmi":
                    formatted = appContext.getString(R.string.configuration);
                    break;

                case "ValidateExecuteAuthenticatedPayload":
                    formatted = appContext.getString(R.string.firmware_update);
                    break;

                default:
                    formatted = appContext.getString(R.string.unknown);
                    break;
            }
        }
        return formatted;

    }

}
