/*
 * Pairs the start sequence, built at construction from the key and device specification, with an
 * end sequence created on first request. Whether the end sequence sends anything depends on the
 * start sequence having completed with authentication required. The start sequence must therefore
 * be run before getEndSequence is first called.
 */
package com.selvomex.readyapp.kmp.authentication;

import com.selvomex.meterdriver.deviceidentification.IDeviceSpecification;

import app.util.AppLog;

/**
 * Handles Start/End an authenticated session.
 */
public class OpticalAuthenticatedSession {
    protected StartOpticalAuthenticatedSessionSequence startSequence;
    protected EndOpticalAuthenticatedSessionSequence endSequence;

    public OpticalAuthenticatedSession(byte[] dataEncryptionKey, IDeviceSpecification deviceSpecification) {
        startSequence = new StartOpticalAuthenticatedSessionSequence(dataEncryptionKey, deviceSpecification);
    }

    public AuthenticationSequence getEndSequence() {
        // The end sequence is cached after the first call, so a call made before the start
        // sequence finishes locks in an end sequence that sends nothing.
        if (endSequence == null) {
            boolean isAuthenticated = false;
            if (startSequence.isComplete() && startSequence.isAuthenticationRequired() && startSequence.isSessionReady()) {
                isAuthenticated = true;
            }

            final String tag = "OpticalAuthenticatedSession";
            AppLog.logInfo(tag, "Constructing EndOpticalAuthenticatedSessionSequence: IsAuthenticated=" + isAuthenticated);

            endSequence = new EndOpticalAuthenticatedSessionSequence(isAuthenticated);
        }

        return endSequence;
    }

    public StartOpticalAuthenticatedSessionSequence getStartSequence() {
        return startSequence;
    }

    public boolean isAuthenticated() {
        boolean result = false;
        // startSequence.isComplete() is itself true when no authentication is required or when
        // authentication succeeded, so the result always equals that call.
        if (startSequence.isComplete()) {
            if (startSequence.isAuthenticationRequired() && startSequence.isSessionReady()) {
                result = true;
            } else if (!startSequence.isAuthenticationRequired()) {
                result = true;
            }
        }

        return result;
    }

    @Override
    public String toString() {
        final StringBuffer sb = new StringBuffer("OpticalAuthenticatedSession{");
        sb.append(", isAuthenticated=").append(isAuthenticated());
        sb.append(", startSeq='").append(startSequence).append('\'');
        sb.append(", endSeq='").append(endSequence).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
