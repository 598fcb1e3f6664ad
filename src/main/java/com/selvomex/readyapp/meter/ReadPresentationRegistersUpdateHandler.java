/*
 * Refreshes the stored information for the connected meter by passing the device's serial number
 * to the repository's updateMeterInformation, logging before and after the call.
 */
package com.selvomex.readyapp.meter;

import com.selvomex.readyapp.connection.KmpCommunicationDevice;
import com.selvomex.readyapp.connection.KmpConnection;
import app.util.AppLog;

import java.sql.SQLException;

public class ReadPresentationRegistersUpdateHandler implements UpdateHandler {

    public DeviceRepository inventory;

    public ReadPresentationRegistersUpdateHandler(DeviceRepository inventory) {
        this.inventory = inventory;
    }

    /**
     * meterAddress is ignored. SQLException from the repository propagates, and the method returns
     * true whenever the update does not throw.
     */
    @Override
    public boolean execute(KmpConnection kmpManager, KmpCommunicationDevice kmpCommunicationDevice, int meterAddress) throws SQLException {
        // The connection is checked here but never used; both checks throw
        // IllegalArgumentException before any repository work starts.
        if (kmpManager == null) {
            throw new IllegalArgumentException("Missing kmpCommunicationManager");
        }

        if (kmpCommunicationDevice == null) {
            throw new IllegalArgumentException("Missing kmpCommunicationDevice");
        }

        AppLog.logInfo("ReadPresentationRegistersUpdateHandler", "Read presentation registers / device inventory");
        // If this throws SQLException, the success line below is never logged.
        inventory.updateMeterInformation(kmpCommunicationDevice.serialNumber);
        AppLog.logInfo("ReadPresentationRegistersUpdateHandler", "Read presentation registers / device inventory succeeded");
        return true;
    }
}
