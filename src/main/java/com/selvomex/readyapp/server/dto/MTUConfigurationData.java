/*
 * Holds one MTU configuration record as it appears in server JSON, with Gson mapping each
 * annotated field to its key. Its sync id is built from its settings instead of being read from a
 * field.
 */
package com.selvomex.readyapp.server.dto;

import com.selvomex.readyapp.db.MtuDataHelper;
import com.selvomex.readyapp.mapper.ServerApi;

import com.google.gson.annotations.SerializedName;

public class MTUConfigurationData extends SyncDataBase implements ServerApi.SyncIdHolder {

    public MTUConfigurationData() {}

    @SerializedName("Multiplier") public int multiplier;
    @SerializedName("Unit") public String unit;
    @SerializedName("UseTimeSettings") public boolean useTimeSettings;
    @SerializedName("TimeClockLow") public int timeClockLow;
    @SerializedName("TimeClockHigh") public int timeClockHigh;
    @SerializedName("TimePowerUp") public int timePowerUp;
    @SerializedName("TimePowerOnToReady") public int timePowerOnToReady;

    @SerializedName("FriendlyName") public String friendlyName;
    @SerializedName("Signature") public String signature;
    @SerializedName("ExpirationDate") public String expirationDate;

    @Override
    public String getSyncId() {
        // The id is computed from the seven unit and timing settings alone. friendlyName,
        // signature and expirationDate are not passed in, so records that differ only in those
        // produce the same arguments.
        return MtuDataHelper.formatRecord(multiplier, unit, useTimeSettings, timeClockLow, timeClockHigh, timePowerUp, timePowerOnToReady);
    }
}
