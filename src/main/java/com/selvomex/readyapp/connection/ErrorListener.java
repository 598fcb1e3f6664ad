/*
 * Callback for a ConnectionError, extended by ResponseListener and ResponsesListener.
 */
package com.selvomex.readyapp.connection;

public interface ErrorListener {
    void onError(ConnectionError error);
}
