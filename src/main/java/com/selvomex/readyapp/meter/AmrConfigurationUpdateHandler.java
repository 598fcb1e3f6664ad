package com.selvomex.readyapp.meter;

import com.selvomex.readyapp.connection.KmpCommunicationDevice;
import com.selvomex.readyapp.connection.KmpConnection;
import app.util.AppLog;

/**
 * Switches a meter to AMR by setting both frequencies to 0 and the AMI state to OFF.
 */
public class AmrConfigurationUpdateHandler extends AmiAmrConfigUpdateHandler {

    private static String logTag = "AmrConfigurationUpdateHandler";

    @Override
    public boolean execute(KmpConnection kmpManager, KmpCommunicationDevice kmpCommunicationDevice, int meterAddress) throws Exception {

        // Called for the connection it stores; its return value is ignored, and meterAddress is used
        // for every register call below.
        super.execute(kmpManager,kmpCommunicationDevice,meterAddress);

        //**To set the AMI status to AMR

        //To set 0 the Uplink Frequency
        boolean succeed_UplinkFrequency =  setUplinkFrequency(meterAddress,0);
        //To set 0 the Downlink Frequency
        boolean succeed_DownlinkFrequency = setDownlinkFrequency(meterAddress, 0);
        //To set set AmiState=0
        boolean succeed_AmiState = setAmiState(meterAddress,AmiState.OFF);

//**To check if the transactions have been succeeded
        AppLog.logInfo(logTag, "Set Uplink Frequency succeeded: " + succeed_UplinkFrequency);
        AppLog.logInfo(logTag, "Set Downlink Frequency succeeded: " + succeed_DownlinkFrequency);
        AppLog.logInfo(logTag, "Set AMI State succeeded: " + succeed_AmiState);

        // All three writes are attempted even if an earlier one fails; the result is true only if
        // all three were acknowledged.
        return succeed_UplinkFrequency && succeed_DownlinkFrequency && succeed_AmiState;


    }

}
