/*
 * Configures a meter for AMI. After the base execute has connected, it reads the AMI status and
 * returns false when that is UNKNOWN; otherwise it writes the uplink and downlink frequencies
 * given to the constructor. When AMI is not enabled, the result is whether both writes succeeded.
 * Otherwise the AMI state is set ON only if both writes succeeded and OFF if either failed, and
 * the result also requires that state write to succeed.
 */
package com.selvomex.readyapp.meter;

import com.selvomex.readyapp.connection.KmpCommunicationDevice;
import com.selvomex.readyapp.connection.KmpConnection;
import app.util.AppLog;

public class AmiConfigurationUpdateHandler extends AmiAmrConfigUpdateHandler {

    private double uplinkFrequency;
    private double downlinkFrequency;
    private boolean amiEnabled;

    public AmiConfigurationUpdateHandler(double uplinkFrequency, double downlinkFrequency, boolean amiEnabled) {
        super();
        this.uplinkFrequency = uplinkFrequency;
        this.downlinkFrequency = downlinkFrequency;
        this.amiEnabled = amiEnabled;
    }

    @Override
    public boolean execute(KmpConnection kmpManager, KmpCommunicationDevice kmpCommunicationDevice, int meterAddress) throws Exception {
        super.execute(kmpManager, kmpCommunicationDevice, meterAddress);
        // meterAddress is passed on to every register call.
        AmiAmrMode amiAmrMode = readAmiStatus(meterAddress);

        // The status is only tested for UNKNOWN, so meters reporting AMI or AMR both go on to the
        // frequency writes.
        if (amiAmrMode == AmiAmrMode.UNKNOWN) {
            return false;
        }

        boolean uplinkFrequencySuccess = setUplinkFrequency(meterAddress, uplinkFrequency);
        boolean downlinkFrequencySuccess = setDownlinkFrequency(meterAddress, downlinkFrequency);

        AppLog.logInfo("AmiConfigurationUpdateHandler", "Set Uplink Frequency succeeded: " + uplinkFrequencySuccess);
        AppLog.logInfo("AmiConfigurationUpdateHandler", "Set Downlink Frequency succeeded: " + downlinkFrequencySuccess);

        if (!amiEnabled) {
            return uplinkFrequencySuccess && downlinkFrequencySuccess;
        }

        boolean amiStateSuccess = false;

        // On a partial failure AMI is explicitly written OFF rather than left unchanged, and the
        // method then returns false even if that OFF write is acknowledged.
        if(uplinkFrequencySuccess && downlinkFrequencySuccess) {
            amiStateSuccess = setAmiState(meterAddress, AmiState.ON);
        } else {
            amiStateSuccess = setAmiState(meterAddress, AmiState.OFF);
        }

        AppLog.logInfo("AmiConfigurationUpdateHandler", "Set AMI State succeeded: " + amiStateSuccess);

        return amiStateSuccess && uplinkFrequencySuccess && downlinkFrequencySuccess;
    }
}
