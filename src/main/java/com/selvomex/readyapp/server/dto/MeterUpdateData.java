package com.selvomex.readyapp.server.dto;

import f.a.c.y.c_2;

import java.util.List;

/**
 * Unlike MeterData, it has no base class and no sync id.
 */
public class MeterUpdateData {

    public MeterUpdateData() {
    }

    @c_2("SerialNumber") public String serialNumber;
    @c_2("GatewaySerialNumber") public String gatewaySerialNumber;
    @c_2("ManufacturerDevice") public String manufacturerDevice;
    @c_2("DeviceType") public String deviceType;
    /**
     * Coordinates are Strings, not numbers, so any parsing happens outside this class.
     */
    @c_2("UpdatedLongitude") public String updatedLongitude;
    @c_2("UpdatedLatitude") public String updatedLatitude;
    @c_2("PresentationProperties") public List<PresentationPropertyData> presentationProperties;
    @c_2("InternalMeterType") public String internalMeterType;
    @c_2("ConsumptionType") public String consumptionType;
    @c_2("DeviceInventory") public List<DeviceInventoryData> deviceInventory;

}
