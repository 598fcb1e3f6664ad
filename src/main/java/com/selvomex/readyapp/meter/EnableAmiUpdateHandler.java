/*
 * Runs the parent AmiAmrConfigUpdateHandler execute, then reads the AMI status for the module
 * address and stops with false if it is UNKNOWN. It turns AMI ON when frequency registers are
 * present and OFF when they are not.
 */
package com.selvomex.readyapp.meter;

import com.selvomex.readyapp.connection.KmpCommunicationDevice;
import com.selvomex.readyapp.connection.KmpConnection;

import app.util.AppLog;

public class EnableAmiUpdateHandler extends AmiAmrConfigUpdateHandler {
    private static String TAG = EnableAmiUpdateHandler.class.getSimpleName();

    @Override
    public boolean execute(KmpConnection connection, KmpCommunicationDevice connectedDevice, int moduleAdr) throws Exception {
        super.execute(connection, connectedDevice, moduleAdr);

        boolean ok = false;
        boolean amiEnabled = false;

        AmiAmrMode amiStatus = readAmiStatus(moduleAdr);

        if (amiStatus == AmiAmrMode.UNKNOWN) {
            AppLog.logTrace(TAG, "Unknown AmiStatus");
            return false;
        }

        boolean frequenciesSet = hasFrequencyRegisters(moduleAdr);

        if (frequenciesSet) {
            amiEnabled = setAmiState(moduleAdr, AmiState.ON);
        } else {
            amiEnabled = setAmiState(moduleAdr, AmiState.OFF);
        }

        AppLog.logInfo(TAG, "Frequencies set: " + frequenciesSet);
        AppLog.logInfo(TAG, "Set AMI State succeeded: " + amiEnabled);

        // True only when frequencies were present and setting the state succeeded, so a successful
        // switch to OFF still returns false.
        if(amiEnabled && frequenciesSet){
            ok = true;
        }

        return ok;
    }

}
