/*
 * Immutable event that carries an OperationState with a free-text message, both fixed at
 * construction.
 */
package com.selvomex.readyapp.operation;

public class OperationEvent {

    public final OperationState state;
    public final String message;

    public OperationEvent(OperationState state, String message){
        this.state = state;
        this.message = message;
    }

}
