/*
 * Receives one ModuleTypeResponse on success, or a ConnectionError through onError.
 */
package com.selvomex.readyapp.connection;

import app.module.ModuleTypeResponse;

public interface ResponseListener extends ErrorListener {
    void onResponse(ModuleTypeResponse response);
}
