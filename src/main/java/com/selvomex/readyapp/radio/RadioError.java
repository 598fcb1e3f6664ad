package com.selvomex.readyapp.radio;

/**
 * Errors that can occur while enabling the radio.
 */
public enum  RadioError {
    /**
     * Value while no error is recorded; onError never receives it here.
     */
    NONE,
    WRONG_SERIAL_NUMBER,
    COMMUNICATION_ERROR
}
