/*
 * Reports a sync item that could not be matched, by numeric id or by URI string; toString shows
 * the URI when one was given.
 */
package com.selvomex.readyapp.db.sync;

public class UnknownIdException extends Exception {

    private final int id;
    private final String uri;

    public UnknownIdException(int id) {
        this.id = id;
        this.uri = null;
    }

    public String toString() {
        if (uri != null) {
            return "Unknown URI: " + uri;
        } else {
            return "Unknown ID: " + id;
        }
    }

    public UnknownIdException(String id) {
        this.id = 0;
        this.uri = id;
    }
}
