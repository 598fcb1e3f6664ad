/*
 * Turns a DeviceCheckError into a localized message for the user. It switches over the enum
 * constant and reads the matching string resource from the given Context. Any constant without its
 * own case gets the generic "device can not be read" text.
 */
package com.selvomex.readyapp.ui.syncerrors;

import android.content.Context;

import com.selvomex.readyapp.R;
import com.selvomex.readyapp.model.DeviceCheckError;

public class MeterErrorMessages {
    /*
    You may want to know the correct error message when different check errors occur
     */
    public static String getErrorMessage(Context context, DeviceCheckError error) {
        String errorMessage;
        // error must not be null, because switching on a null enum reference throws
        // NullPointerException before any case is checked.
        switch (error) {
            case COMMUNICATION_ERROR_METER:
                errorMessage = context.getString(R.string.meter_bcu_communication_problem);
                break;
            // Each of the two installation-mode failures has its own string, so the user sees
            // which of the two variants failed.
            case COULD_NOT_SET_METER_IN_INSTALLATION_MODE_AMI:
                errorMessage = context.getString(R.string.could_not_set_meter_in_installation_mode);
                break;
            case COULD_NOT_SET_METER_IN_INSTALLATION_MODE_LINKIQ:
                errorMessage = context.getString(R.string.could_not_set_meter_in_installation_mode_link_iq);
                break;
            case COMMUNICATION_ERROR_DEVICE_MONITOR:
                errorMessage = context.getString(R.string.could_not_contact_device_monitor);
                break;
            case COMMUNICATION_ERROR_RADIO_SURVEY:
                errorMessage = context.getString(R.string.could_not_contact_radio_survey);
                break;
            case UNSUPPORTED_METER:
                errorMessage = context.getString(R.string.unsupported_meter_type);
                break;
            case INVALID_METER:
                errorMessage = context.getString(R.string.invalid_meter_number);
                break;
            case NO_SUPPORTED_MODULE:
                errorMessage = context.getString(R.string.no_supported_module);
                break;
            case INSTALLATION_MODE_NOT_AVAILABLE:
                errorMessage = context.getString(R.string.installation_mode_temporary_not_available);
                break;
            // These two data cases reuse the eqi description strings rather than separate
            // check-error texts.
            case NOT_ENOUGH_DATA:
                errorMessage = context.getString(R.string.eqi_not_enough_data_description);
                break;
            case NO_DATA_RECEIVED:
                errorMessage = context.getString(R.string.eqi_no_data_description);
                break;
            // The default covers every constant not listed above, including ones added to
            // DeviceCheckError later, so every input yields a message.
            default:
                errorMessage = context.getString(R.string.device_can_not_be_read);
        }
        return errorMessage;
    }
}
