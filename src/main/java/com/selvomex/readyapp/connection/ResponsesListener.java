/*
 * Receives every KmpPacket reply as one list, or a ConnectionError.
 */
package com.selvomex.readyapp.connection;

import app.telegram.model.KmpPacket;

import java.util.List;

public interface ResponsesListener extends ErrorListener {
    void onResponses(List<KmpPacket> responses);
}
