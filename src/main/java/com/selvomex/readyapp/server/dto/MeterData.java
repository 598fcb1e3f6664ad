package com.selvomex.readyapp.server.dto;

import f.a.c.y.c_2;

import java.util.List;

public class MeterData extends SyncDataBase {

    public MeterData() {}

    @c_2("CustomerUri") public String customerUri;
    @c_2("LocationUri") public String locationUri;
    @c_2("ManufacturerDevice") public String manufacturerDevice;
    /**
     * deviceType, measurePointId and the last three fields have no c_2 name, unlike the rest.
     * measurePointId is a boxed Long and may be null.
     */
    public String deviceType;
    public Long measurePointId;
    @c_2("IsElectronicallyRead") public boolean electronicallyRead;
    @c_2("MeterType") public String meterType;
    @c_2("InternalMeterType") public String internalMeterType;
    @c_2("DeviceInventory") public List<DeviceInventoryData> deviceInventory;
    @c_2("PresentationProperties") public List<PresentationPropertyData> presentationProperties;
    @c_2("ConsumptionType") public String consumptionType;
    public String gatewaySerialNumber;
    public String encryptionKey;
    public String serialNumber;
}
