/*
 * Exception that can only be built with a message and adds nothing.
 */
package com.selvomex.readyapp.error;

public class ResourceException extends app.exception.AppException {

    public ResourceException(String message) {
        super(message);
    }

}
