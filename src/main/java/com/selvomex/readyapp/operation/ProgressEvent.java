package com.selvomex.readyapp.operation;

/**
 * A progress report kept while no listener is set, replayed later with the same values.
 */
public class ProgressEvent {

    public final boolean indeterminate;
    public final int current;
    public final int total;
    public final int titleResId;
    public final int messageResId;

    public ProgressEvent(boolean indeterminate, int current, int total, int titleResId, int messageResId) {
        this.indeterminate = indeterminate;
        this.current = current;
        this.total = total;
        this.titleResId = titleResId;
        this.messageResId = messageResId;
    }
}
