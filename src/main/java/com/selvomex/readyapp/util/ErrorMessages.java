/*
 * Turns an exception into a localized title and message pair for display. The checks form one
 * instanceof chain, so the first matching type decides the text. Anything unmatched, including an
 * unlisted device error code, falls through to the generic unknown-error message. For the two
 * status-code exception kinds, the message is chosen by code, with 400 and 500 getting their own
 * text.
 */
package com.selvomex.readyapp.util;

import android.content.Context;

import com.selvomex.readyapp.R;
import com.selvomex.readyapp.error.ApiStatusException;
import com.selvomex.readyapp.error.AppFailureException;
import com.selvomex.readyapp.error.CommandException;
import com.selvomex.readyapp.error.ConnectionException;
import com.selvomex.readyapp.error.DefaultAppException;
import com.selvomex.readyapp.error.DeviceException;
import com.selvomex.readyapp.error.ProtocolException;
import com.selvomex.readyapp.error.StatusCodeException;

import java.security.NoSuchAlgorithmException;

import org.apache.http.auth.AuthenticationException;

public class ErrorMessages {

    /**
     * Immutable pair of already-resolved strings; both fields are set once in the constructor.
     */
    public static class ErrorMessage {

        public final String title;
        public final String message;

        public ErrorMessage(String title, String message) {
            this.title = title;
            this.message = message;
        }
    }

    public static ErrorMessage fromException(Exception exception, Context context) {
        // Without a Context no string resources can be read, so fixed English text is returned
        // instead.
        if (context == null) {
            return new ErrorMessage("Error", "Unknown error");
        } else if (exception == null) {
            // A null exception still gets a resource-based message, with the unknown-error title
            // string used as the message text.
            return new ErrorMessage(context.getString(R.string.error), context.getString(R.string.error_unknown_title));
        } else if (exception instanceof ConnectionException) {
            return new ErrorMessage(context.getString(R.string.error), context.getString(R.string.qr_code_not_valid));
        } else if (exception instanceof AuthenticationException) {
            return new ErrorMessage(context.getString(R.string.error), context.getString(R.string.error_authentication_failed));
        } else if(exception instanceof CommandException){
            return new ErrorMessage(context.getString(R.string.error), context.getString(R.string.no_network_message));
        } else if (exception instanceof ApiStatusException) {
            // Example: status 400 maps to the authentication-failed text, 500 to the internal
            // server error text, and any other code, such as 404, to the general server
            // communication text.
            ApiStatusException apiEx = (ApiStatusException) exception;
            if (apiEx.getStatusCode() == 400) {
                return new ErrorMessage(context.getString(R.string.error), context.getString(R.string.error_authentication_failed));
            } else if (apiEx.getStatusCode() == 500) {
                return new ErrorMessage(context.getString(R.string.error), context.getString(R.string.error_internal_server_error));
            } else {
                return new ErrorMessage(context.getString(R.string.error), context.getString(R.string.error_server_communication));
            }
        } else if (exception instanceof StatusCodeException) {
            StatusCodeException sce = (StatusCodeException) exception;
            // Same split as above, but 400 and every code other than 400 and 500 get
            // router-specific texts; 500 shares the internal server error text.
            if (sce.getStatusCode() == 400) {
                return new ErrorMessage(context.getString(R.string.error), context.getString(R.string.error_router_server_response));
            } else if (sce.getStatusCode() == 500) {
                return new ErrorMessage(context.getString(R.string.error), context.getString(R.string.error_internal_server_error));
            } else {
                return new ErrorMessage(context.getString(R.string.error), context.getString(R.string.error_router_communication));
            }
        } else if (exception instanceof DefaultAppException) {
            return new ErrorMessage(context.getString(R.string.error), context.getString(R.string.error_version_mismatch));
        } else if (exception instanceof AppFailureException) {
            return new ErrorMessage(context.getString(R.string.error),
                    context.getString(R.string.error_customer_in_maintenance_mode));
        } else if (exception instanceof NoSuchAlgorithmException) {
            return new ErrorMessage(context.getString(R.string.error), context.getString(R.string.error_missing_algorithm));
        } else if (exception.getClass().getCanonicalName() != null && exception.getClass().getCanonicalName().contains("GooglePlayServicesNotAvailableException")) {
            return new ErrorMessage(context.getString(R.string.error), context.getString(R.string.error_missing_google_play_services));
        } else if (exception instanceof ProtocolException) {
            return new ErrorMessage(context.getString(R.string.error), context.getString(R.string.error_router_protocol));
        } else if (exception instanceof DeviceException) {
            // The exception's message serves as an error code. Only these five exact,
            // case-sensitive strings get a specific text. Any other value leaves the switch and
            // reaches the generic message below.
            switch (exception.getMessage()) {
                case "METER_UNKNOWN":
                    return new ErrorMessage(context.getString(R.string.error), context.getString(R.string.error_meter_exchange_meter_unknown));
                case "METER_NOT_INSTALLED":
                    return new ErrorMessage(context.getString(R.string.error), context.getString(R.string.error_meter_exchange_meter_not_installed));
                case "METER_IN_USE":
                    return new ErrorMessage(context.getString(R.string.error), context.getString(R.string.error_meter_exchange_meter_in_use));
                case "EXCHANGE_TIME_TO_EARLY":
                    return new ErrorMessage(context.getString(R.string.error), context.getString(R.string.error_meter_exchange_time_to_early));
                case "EXCHANGE_TIME_TO_LATE":
                    return new ErrorMessage(context.getString(R.string.error), context.getString(R.string.error_meter_exchange_time_to_late));
                }
        }
        // Fail safe
        return new ErrorMessage(context.getString(R.string.error), context.getString(R.string.error_unknown_title));
    }
}
