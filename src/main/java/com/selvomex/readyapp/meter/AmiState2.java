/*
 * Lists the states an AMI/AMR mode check moves through, from not started to a result or error.
 */
package com.selvomex.readyapp.meter;

public enum AmiState2 {
    NotStarted,
    InProgress,
    InAmiMode,
    InAmrMode,
    Error
}
