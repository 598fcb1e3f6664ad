package com.selvomex.readyapp.installation.worker;

/**
 * Different phases of the communication that will last for some time,
 * so we can show a progress dialog.
 */
public enum WorkerStep {
    /**
     * Workers send DONE only together with progress 100.
     */
    CONNECTING,
    GET_DEVICE_STATUS,
    ENABLING_RADIO,
    ENABLING_INSTALLATION_MODE,
    DONE
}
