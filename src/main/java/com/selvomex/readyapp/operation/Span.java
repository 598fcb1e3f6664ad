/*
 * Immutable pair of int bounds, start and end, with no check on their order.
 */
package com.selvomex.readyapp.operation;

public class Span {

    public final int start;
    public final int end;
    public Span(int start, int end){
        this.start = start;
        this.end = end;
    }
}
