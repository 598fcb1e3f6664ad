package com.selvomex.readyapp.meter;

/**
 * Receives the result of an AMI state check: AMI mode, AMR mode or failure.
 */
public interface UpdateCallback2 {

    void onAmiModeDetected();

    void onAmrModeDetected();

    void onFailed();
}
