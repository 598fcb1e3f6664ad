/*
 * Four lifecycle states of an operation: started, finished, canceled or failed.
 */
package com.selvomex.readyapp.operation;

public enum OperationState {
    onOperationStarted,
    onOperationFinished,
    onOperationCanceled,
    onOperationFailed
}
