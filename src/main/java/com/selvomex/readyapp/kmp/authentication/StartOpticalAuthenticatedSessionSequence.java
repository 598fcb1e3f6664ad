/*
 * State machine that decides whether a meter needs optical authentication and, if so, obtains it.
 * It reads the protected access register, then requests a nonce, then sends an AuthenticateCommand
 * built from that nonce and the 16-byte key with an embedded FileDownloadSessionCommand. A runner
 * alternates nextRequest and handleResponse until nextRequest returns null. The state field picks
 * which request is produced, while authenticationRequired and authenticated decide readiness, and
 * fail stops the machine by forcing Complete with an error message.
 */
package com.selvomex.readyapp.kmp.authentication;

import com.selvomex.meterdriver.deviceidentification.IDeviceSpecification;

import app.session.command.AuthenticateCommand;
import app.session.command.AuthenticateResponse;
import app.session.command.FileDownloadSessionCommand;
import app.session.command.FileDownloadSessionMessage;
import app.session.command.GetNonceCommand;
import app.session.command.GetNonceResponse;
import app.session.command.KeyType;
import app.telegram.model.CommandWithEnumId;
import app.telegram.model.KmpCommand;
import app.util.AppLog;
import kmp.factory.RegisterIdsRequest;
import kmp.factory.RegisterListResponse;
import kmp.message.RegisterId;

import java.util.Arrays;

/**
 * A sequence of requests that acquires an authenticated session.
 */
public class StartOpticalAuthenticatedSessionSequence implements AuthenticationSequence {

    public static final RegisterId protectedAccessRegister = RegisterId.ProtectedAccessStatus;
    private StartSequenceState state = StartSequenceState.Complete;
    private boolean authenticationRequired = false;
    private boolean authenticated = false;
    private String errorMessage = null;
    private byte[] dataEncryptionKey;
    /**
     * Set by a successful GetNonce step and read when the AuthenticateCommand is built.
     */
    private GetNonceResponse nonceResponse;

    public StartOpticalAuthenticatedSessionSequence(byte[] dataEncryptionKey, IDeviceSpecification deviceSpecification) {
        state = StartSequenceState.Complete;
        authenticationRequired = false;
        authenticated = false;

        // Without a device specification, or when its behavior concepts lack
        // OpticalAuthenticatedSession, the sequence starts Complete and ready, sending nothing.
        if (deviceSpecification == null) {
            AppLog.logInfo("StartOpticalAuthenticatedSessionSequence", "No deviceSpecification, skipping Optical authentication");
            state = StartSequenceState.Complete;

        } else if(deviceSpecification.getBehaviorConcepts().OpticalAuthenticatedSession) {
            state = StartSequenceState.GetProtectedAccessRegister;
            authenticationRequired = true;
        }

        this.dataEncryptionKey = dataEncryptionKey;
        // Key checks only matter when authentication is required. A null key or one that is not
        // exactly 16 bytes fails at once, so no request is ever sent and isComplete stays false.
        if(authenticationRequired) {
            if (dataEncryptionKey == null) {
                fail("Authentication required but no key supplied");

            } else if (dataEncryptionKey.length != 16) {
                fail("Authentication required but no suitable key supplied");
            }
        }
    }

    @Override
    public String getErrorMessage() {
        return errorMessage;
    }

    @Override
    public boolean isComplete() {
        // Completion means the session is usable, not that the state machine stopped. After fail
        // the state is Complete and nextRequest returns null, yet this returns false while
        // authentication is required.
        return isSessionReady();
    }

    @Override
    public boolean hasError() {
        return (errorMessage != null);
    }

    @Override
    public CommandWithEnumId nextRequest() {
        // The state is not advanced here, so repeated calls before a response return the same kind
        // of request.
        switch (state) {
            case GetProtectedAccessRegister:
                AppLog.logInfo("StartOpticalAuthenticatedSessionSequence", "Sending GetProtectedAccessRegister request");
                return new RegisterIdsRequest(Arrays.asList(protectedAccessRegister));

            case GetNonce:
                AppLog.logInfo("StartOpticalAuthenticatedSessionSequence", "Sending GetNonce request");
                return new GetNonceCommand(KeyType.DataEncryptionKey);

            case StartAuthenticatedSession:
                AppLog.logInfo("StartOpticalAuthenticatedSessionSequence", "Sending StartAuthenticatedSession request");
                FileDownloadSessionCommand fileDownloadSessionCommand = new FileDownloadSessionCommand();

                try {
                    // nonceResponse is non-null here because this state is only entered after a
                    // GetNonceResponse was stored.
                    return new AuthenticateCommand(KeyType.DataEncryptionKey, nonceResponse.nonce, dataEncryptionKey, fileDownloadSessionCommand);

                } catch (Exception ex) {
                    // A failure building the command ends the sequence through fail, and the null
                    // return stops the runner.
                    AppLog.logError("StartOpticalAuthenticatedSessionSequence", "Failed creating AuthenticateRequest: " + ex, ex);

                    fail("Failed creating AuthenticateRequest");
                    return null;
                }

            case Complete:
                AppLog.logInfo("StartOpticalAuthenticatedSessionSequence", "Sequence completed");
                return null;
        }

        return null;
    }

    /**
     * Reads the current flag, so it is 3 while authentication is expected and drops to 0 once the
     * register response shows protected access disabled.
     */
    public int getRetryCount() {
        int retryCount = 0;
        if(authenticationRequired) {
            retryCount = 3;
        }

        return retryCount;
    }

    /**
     * True when no authentication is needed or when it succeeded; a failed sequence with
     * authentication required stays false.
     */
    public boolean isSessionReady() {
        return (!authenticationRequired || authenticated);
    }

    public boolean isAuthenticationRequired() {
        return authenticationRequired;
    }

    @Override
    public String toString() {
        final StringBuffer sb = new StringBuffer("OpticalAuthenticatedSession{");
        sb.append("state=").append(state);
        // Only whether the key is present and whether its length is 16 are printed, never its
        // bytes.
        sb.append(", dataEncryptionKey=");
        if (dataEncryptionKey == null) {
            sb.append("null");

        } else if (dataEncryptionKey.length == 16) {
            sb.append("OK");

        } else {
            sb.append("Invalid");

        }

        sb.append(", isAuthenticationRequired=").append(authenticationRequired);
        sb.append(", isAuthenticated=").append(authenticated);
        sb.append(", errorMessage='").append(errorMessage).append('\'');
        sb.append('}');
        return sb.toString();
    }

    /**
     * Leaves authenticated false, so isSessionReady stays false when authentication is required. A
     * later call overwrites the earlier message.
     */
    private void fail(String errorMessage) {
        AppLog.logInfo("StartOpticalAuthenticatedSessionSequence", "Failed with reason: " + errorMessage);
        this.state = StartSequenceState.Complete;
        this.errorMessage = errorMessage;
    }

    @Override
    public boolean handleResponse(KmpCommand response) {
        boolean validResponse = false;

        switch (state) {
            case GetProtectedAccessRegister:
                // A response of another type is ignored and the state is kept, so the same request
                // is produced again and false is returned.
                if (response instanceof RegisterListResponse) {
                    RegisterListResponse getRegisterResponse = (RegisterListResponse) response;
                    AppLog.logInfo("StartOpticalAuthenticatedSessionSequence", "GetRegisterResponse: " + getRegisterResponse);

                    // An empty or missing register list counts as a meter without the feature:
                    // there is no error, authentication is not required, and the session is ready.
                    if(getRegisterResponse.registers == null || getRegisterResponse.registers.size() == 0) {
                        AppLog.logInfo("StartOpticalAuthenticatedSessionSequence", "No registers in response, assuming authentication is not supported");
                        validResponse = true;
                        authenticationRequired = false;
                        state = StartSequenceState.Complete;

                    } else if (getRegisterResponse.registers.size() == 1 && getRegisterResponse.registers.get(0).registerId == protectedAccessRegister) {
                        // Only a one-entry list holding the protected access register reaches this
                        // point; anything else, such as two registers, fails below.
                        String responseText = getRegisterResponse.registers.get(0).getText();
                        // The match is on the exact string, so only the text "163" requires
                        // authentication. Any other text, such as " 163", is treated as disabled
                        // and the sequence completes without authentication.
                        switch (responseText) {
                            case "163":
                                AppLog.logInfo("StartOpticalAuthenticatedSessionSequence", "Protected access is enabled");
                                validResponse = true;
                                authenticationRequired = true;
                                state = StartSequenceState.GetNonce;
                                break;
                            default:
                                AppLog.logInfo("StartOpticalAuthenticatedSessionSequence", "Protected access is disabled, value was: " + responseText);
                                validResponse = true;
                                authenticationRequired = false;
                                state = StartSequenceState.Complete;
                                break;
                        }

                    } else {
                        AppLog.logTrace("StartOpticalAuthenticatedSessionSequence", "GetRegisterResponse is not usable for authentication purposes: " + getRegisterResponse);
                        // The response had the expected type, so it is reported valid even though
                        // the sequence fails.
                        validResponse = true;
                        fail("Invalid GetRegisterResponse");
                    }
                }
                break;

            case GetNonce:
                if (response instanceof GetNonceResponse) {
                    nonceResponse = (GetNonceResponse) response;
                    AppLog.logInfo("StartOpticalAuthenticatedSessionSequence", "GetNonceResponse: " + nonceResponse);

                    validResponse = true;
                    // A non-zero info value fails the sequence, while zero moves on to
                    // authenticating.
                    if (nonceResponse.info != 0x00) {
                        fail("Get nonce failed, infoValue: " + nonceResponse.info);

                    } else {
                        state = StartSequenceState.StartAuthenticatedSession;
                    }
                }
                break;

            case StartAuthenticatedSession:
                if (response instanceof AuthenticateResponse) {
                    AuthenticateResponse authenticateResponse = (AuthenticateResponse) response;
                    validResponse = true;

                    // Success needs all three checks to pass: a zero info value, an embedded
                    // response that is present, and that response being a
                    // FileDownloadSessionMessage.
                    if (authenticateResponse.info != (byte) 0x00) {
                        AppLog.logVerbose("StartOpticalAuthenticatedSessionSequence", "Error in AuthenticateResponse, infoValue: " + authenticateResponse.info);
                        fail("Invalid AuthenticateResponse, infoValue: " + authenticateResponse.info);

                    } else if(authenticateResponse.embeddedResponse == null) {
                        AppLog.logVerbose("StartOpticalAuthenticatedSessionSequence", "Error in AuthenticateResponse, embedded KMP command response is null");
                        fail("Invalid AuthenticateResponse, embedded KMP command response is null");

                    } else if (!(authenticateResponse.embeddedResponse instanceof FileDownloadSessionMessage)) {
                        fail("Invalid AuthenticateResponse, embedded KMP command not a StartAuthenticatedSessionResponse: " + authenticateResponse.embeddedResponse);

                    } else {
                        AppLog.logDebug("StartOpticalAuthenticatedSessionSequence", "Authorized: " + authenticateResponse.embeddedResponse);
                        authenticated = true;
                        state = StartSequenceState.Complete;
                    }
                }
                break;

            // In Complete every response is rejected and the state is unchanged.
            default:
                validResponse = false;
        }

        return validResponse;
    }

    enum StartSequenceState {
        Complete,
        GetProtectedAccessRegister,
        GetNonce,
        StartAuthenticatedSession
    }
}
