package com.selvomex.readyapp.server.dto;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class MeterData extends SyncDataBase {

    public MeterData() {}

    @SerializedName("CustomerUri") public String customerUri;
    @SerializedName("LocationUri") public String locationUri;
    @SerializedName("ManufacturerDevice") public String manufacturerDevice;
    /**
     * deviceType, measurePointId and the last three fields have no SerializedName, unlike the rest.
     * measurePointId is a boxed Long and may be null.
     */
    public String deviceType;
    public Long measurePointId;
    @SerializedName("IsElectronicallyRead") public boolean electronicallyRead;
    @SerializedName("MeterType") public String meterType;
    @SerializedName("InternalMeterType") public String internalMeterType;
    @SerializedName("DeviceInventory") public List<DeviceInventoryData> deviceInventory;
    @SerializedName("PresentationProperties") public List<PresentationPropertyData> presentationProperties;
    @SerializedName("ConsumptionType") public String consumptionType;
    public String gatewaySerialNumber;
    public String encryptionKey;
    public String serialNumber;
}
