/*
 * Failure reasons the radio-switching flow reports to listeners through notifyError.
 */
package com.selvomex.readyapp.meter2;

public enum SetMeterRadioError {
    CommunicationProblem,
    CommunicationConnectionLost,
    TechnicalProblem,
    Canceled,
    SetupLoopNotSupported,
    UnsupportedMeterType,
    MeterNotInDatabase
}
