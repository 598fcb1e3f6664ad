/*
 * Lists the valve commands, with Unknown as the last value.
 */
package com.selvomex.readyapp.valve;

public enum ValveCommand {
    Open,
    OpenConditionally,
    Throttle,
    Close,
    GetStatus,
    EnableValveConfiguration,
    SetThrottle,
    ClearTamperInfo,
    Unknown
}
