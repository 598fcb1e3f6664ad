package com.selvomex.readyapp.kmp.authentication;

import com.selvomex.readyapp.connection.KmpConnection;
import com.selvomex.readyapp.error.IoFailureException;

import app.meter.identity.RequestBuilder;
import app.telegram.model.CommandWithEnumId;
import app.telegram.model.KmpCommand;
import app.telegram.model.KmpLinkLayer;
import app.telegram.model.KmpPacket;
import app.util.AppLog;

/**
 * Executes sequences required to authenticate an optical connection towards the meter
 * <p>
 * Failures are not retried here.
 */
public class OpticalAuthenticationManager {

    static final String TAG = "OpticalAuthenticationManager";

    KmpConnection connection;

    OpticalAuthenticatedSession session;

    public OpticalAuthenticationManager(KmpConnection connection, OpticalAuthenticatedSession session) {
        this.connection = connection;
        this.session = session;
    }

    /**
     * Runs only the session's end sequence. A null session is a no-op. Throws IoFailureException
     * if running it throws, or if it ends incomplete or with an error.
     */
    public void authenticate() throws IoFailureException {
        if (session == null) {
            AppLog.logInfo(TAG, "No authenticated session found, aborting.");
            return;
        }

        try {
            runSequence(session.getEndSequence());
        } catch (Exception ex) {
            String errorMessage = "Error executing end authentication sequence: " + ex;
            AppLog.logError(TAG, errorMessage, ex);
            throw new IoFailureException(errorMessage, ex);
        }

        // getEndSequence returns the cached instance, so these checks see the state runSequence
        // left behind.
        if (!session.getEndSequence().isComplete() || session.getEndSequence().hasError()) {
            String errorMessage = "End authentication sequence failed: " + session.getEndSequence().getErrorMessage();
            AppLog.logVerbose(TAG, errorMessage);
            throw new IoFailureException(errorMessage);
        }
    }

    protected void runSequence(AuthenticationSequence startSequence) throws IoFailureException {
        // Get and send first request
        CommandWithEnumId nextRequest = startSequence.nextRequest();

        KmpCommand response;
        // At most 10 requests per run. A sequence that keeps asking is cut off without an
        // exception, and the caller then sees it as incomplete.
        int limit = 10;

        // Loop until sequence is complete
        while (nextRequest != null) {
            // Building request, always with default mode
            RequestBuilder requestBuilder = new RequestBuilder(nextRequest);
            requestBuilder.withDefaultMode();

            // SEND THE REQUEST AND BLOCK UNTIL RESPONSE IS RECEIVED OR IO fails
            response = sendAndReceive(requestBuilder.build());

            // Handle response and get next request
            startSequence.handleResponse(response);
            nextRequest = startSequence.nextRequest();

            // Limit the number of requests
            limit -= 1;
            if (limit == 0) {
                AppLog.logInfo(TAG, "Too many requests aborting.");
                nextRequest = null;
            }
        }
    }

    /**
     * Sends a request and blocks until response is received
     */
    protected <T extends KmpCommand> T sendAndReceive(KmpLinkLayer request) throws IoFailureException {
        // SEND THE REQUEST AND BLOCK UNTIL RESPONSE IS RECEIVED OR IO fails
        KmpPacket response = connection.sendCommand(connection.getDefaultTimeoutSec(), request);
        // A null packet, or one without a command, becomes IoFailureException instead of handing
        // null to the sequence.
        if (response == null || response.command == null) {
            AppLog.logVerbose(TAG, "Received KmpPacket does not contain a KmpCommand");
            throw new IoFailureException("Received KmpPacket does not contain a KmpCommand");
        }

        // Unchecked cast: T is not verified here.
        return (T) response.command;
    }
}
