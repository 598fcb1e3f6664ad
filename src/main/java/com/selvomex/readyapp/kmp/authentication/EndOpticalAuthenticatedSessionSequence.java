/*
 * Two-state sequence that closes an authenticated session. When it is built with isAuthenticated
 * true, nextRequest yields an EndAuthenticatedSessionCommand until handleResponse sees an
 * EndAuthenticatedSessionResponse. After that the state is Complete and nextRequest returns null.
 * errorMessage is only ever assigned null, so hasError reports false, and completion alone tells
 * whether the end succeeded.
 */
package com.selvomex.readyapp.kmp.authentication;

import app.session.command.EndAuthenticatedSessionCommand;
import app.session.command.EndAuthenticatedSessionResponse;
import app.telegram.model.CommandWithEnumId;
import app.telegram.model.KmpCommand;
import app.util.AppLog;

/**
 * A sequence of requests that ends the authenticated session.
 * <p>
 * Does nothing when constructed with isAuthenticated=false
 */
public class EndOpticalAuthenticatedSessionSequence implements AuthenticationSequence {

    private String errorMessage = null;
    private SequenceState state = SequenceState.Complete;

    public EndOpticalAuthenticatedSessionSequence(boolean isAuthenticated) {
        state = SequenceState.Complete;
        errorMessage = null;

        // Without an authenticated session there is nothing to end, so the sequence starts
        // Complete and its first nextRequest already returns null.
        if (isAuthenticated) {
            state = SequenceState.EndAuthenticatedSession;
        }

    }

    @Override
    public String getErrorMessage() {
        return errorMessage;
    }

    @Override
    public boolean isComplete() {
        return (state == SequenceState.Complete);
    }

    @Override
    public boolean hasError() {
        return (errorMessage != null);
    }

    @Override
    public CommandWithEnumId nextRequest() {
        // nextRequest does not advance the state, so it returns a fresh
        // EndAuthenticatedSessionCommand on every call until a matching response arrives.
        switch (state) {
            case EndAuthenticatedSession:
                AppLog.logInfo("EndOpticalAuthenticatedSessionSequence", "Sending EndAuthenticatedSession request");
                return new EndAuthenticatedSessionCommand();

            case Complete:
                AppLog.logInfo("EndOpticalAuthenticatedSessionSequence", "Sequence completed");
                return null;
        }

        return null;
    }

    @Override
    public String toString() {
        final StringBuffer sb = new StringBuffer("EndOpticalAuthenticatedSessionSequence{");
        sb.append("state=").append(state);
        sb.append(", errorMessage='").append(errorMessage).append('\'');
        sb.append('}');
        return sb.toString();
    }

    @Override
    public boolean handleResponse(KmpCommand response) {
        boolean validResponse = false;

        // A response of any other type, or any response once Complete, leaves the state unchanged
        // and returns false.
        switch (state) {
            case EndAuthenticatedSession:
                if (response instanceof EndAuthenticatedSessionResponse) {
                    validResponse = true;
                    AppLog.logDebug("EndOpticalAuthenticatedSessionSequence", "Authenticated session terminated");
                    state = SequenceState.Complete;
                }
                break;

            default:
                validResponse = false;
        }

        return validResponse;
    }

    enum SequenceState {
        Complete,
        EndAuthenticatedSession
    }
}
