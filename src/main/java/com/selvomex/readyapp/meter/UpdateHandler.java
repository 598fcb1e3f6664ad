/*
 * One update step run against a meter, reporting success as a boolean or throwing.
 */
package com.selvomex.readyapp.meter;

import com.selvomex.readyapp.connection.KmpCommunicationDevice;
import com.selvomex.readyapp.connection.KmpConnection;

public interface UpdateHandler {
    boolean execute(KmpConnection kmpManager, KmpCommunicationDevice deviceInterface, int meterAddress) throws Exception;
}
