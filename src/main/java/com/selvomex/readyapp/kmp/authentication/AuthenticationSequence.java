package com.selvomex.readyapp.kmp.authentication;

import app.telegram.model.CommandWithEnumId;
import app.telegram.model.KmpCommand;

/**
 * Interface for a sequence of requests that can be run by OpticalAuthenticationManager
 */
public interface AuthenticationSequence {

    /**
     * Returns null when nothing remains to send, and the runner stops there.
     */
    CommandWithEnumId nextRequest();

    String getErrorMessage();

    boolean handleResponse(KmpCommand response);

    boolean isComplete();

    boolean hasError();
}
