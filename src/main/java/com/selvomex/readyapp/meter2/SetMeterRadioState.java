/*
 * Phases a radio-switching run moves through, from not started to complete or error.
 */
package com.selvomex.readyapp.meter2;

public enum SetMeterRadioState {
    NotStarted,
    Activating,
    Deactivating,
    Complete,
    Error
}
