package com.selvomex.readyapp.server.dto;

import com.selvomex.readyapp.db.MtuDataHelper;
import com.selvomex.readyapp.mapper.ServerApi;

import f.a.c.y.c_2;

public class MTUConfigurationData extends SyncDataBase implements ServerApi.SyncIdHolder {

    public MTUConfigurationData() {}

    @c_2("Multiplier") public int multiplier;
    @c_2("Unit") public String unit;
    @c_2("UseTimeSettings") public boolean useTimeSettings;
    @c_2("TimeClockLow") public int timeClockLow;
    @c_2("TimeClockHigh") public int timeClockHigh;
    @c_2("TimePowerUp") public int timePowerUp;
    @c_2("TimePowerOnToReady") public int timePowerOnToReady;

    @c_2("FriendlyName") public String friendlyName;
    @c_2("Signature") public String signature;
    @c_2("ExpirationDate") public String expirationDate;

    @Override
    public String getSyncId() {
        // The sync id is built from the seven settings only. FriendlyName, Signature and
        // ExpirationDate are left out, so records that differ only in those share an id.
        return MtuDataHelper.formatRecord(multiplier, unit, useTimeSettings, timeClockLow, timeClockHigh, timePowerUp, timePowerOnToReady);
    }
}
