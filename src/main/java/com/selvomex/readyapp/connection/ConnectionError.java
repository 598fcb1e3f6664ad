/*
 * Lists the failure kinds reported through ErrorListener.onError, from KMP request and
 * initialization errors to tunnel mismatches and missing optical or converter links.
 */
package com.selvomex.readyapp.connection;

public enum ConnectionError {
    KmpRequestFailed,
    InitializationFailed,
    ConverterSessionToMeterLost,
    ConverterFailedCommand,
    NotInitialized,

    KmpTunnelFragmentCounterMismatch,
    KmpTunnelSessionAborted,
    KmpTunnelTimeout,
    KmpTunnelFrameCounterMismatch,
    NoOpticalEyeConnection, NoConverterConnection
}
