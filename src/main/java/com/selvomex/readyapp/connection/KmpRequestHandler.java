/*
 * Base for handlers given a ResponseCollection, with a public RequestCollection sender field.
 */
package com.selvomex.readyapp.connection;

import app.link.fragment.RequestCollection;
import app.link.fragment.ResponseCollection;

public abstract class KmpRequestHandler {
    public RequestCollection sender;

    public abstract void handle(ResponseCollection response);
}
