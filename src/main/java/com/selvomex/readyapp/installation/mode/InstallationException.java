/*
 * Checked exception that carries a DeviceCheckError, so a worker can stop at any step and report
 * one specific failure.
 */
package com.selvomex.readyapp.installation.mode;

import com.selvomex.readyapp.model.DeviceCheckError;

public class InstallationException extends Exception {
    private final DeviceCheckError error;
    public InstallationException(DeviceCheckError error) {
        // The error is kept as given, and getError returns it unchanged; the workers pass it to
        // notifyError without mapping it.
        this.error = error;
    }

    public DeviceCheckError getError() {
        return error;
    }
}
