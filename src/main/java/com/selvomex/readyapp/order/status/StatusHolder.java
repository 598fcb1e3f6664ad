/*
 * Passes one command's JobState, ErrorCode and result to OrderMeter.applyResult, which reads all
 * three. Every setter writes all three fields, clearing error or result to null when not given, so
 * no value from an earlier call remains.
 */
package com.selvomex.readyapp.order.status;

public class StatusHolder {
    public JobState state;
    ErrorCode error;
    public StatusBase result;

    public void setState(JobState state) {
        this.state = state;
        this.error = null;
        this.result = null;
    }

    public void setStateWithResult(JobState state, StatusBase result) {
        this.state = state;
        this.error = null;
        this.result = result;
    }

    public void setStateWithError(JobState state, ErrorCode error) {
        this.state = state;
        this.error = error;
        this.result = null;
    }

    public void setStateWithErrorFlag(JobState state, ErrorCode error, boolean commFailed) {
        this.state = state;
        this.error = error;
        this.result = null;
    }
}
