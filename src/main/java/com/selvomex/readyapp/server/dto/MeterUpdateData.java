/*
 * Carries the changed attributes of one meter, keyed by its serial and gateway serial numbers. It
 * includes new coordinates, presentation properties and device inventory.
 */
package com.selvomex.readyapp.server.dto;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class MeterUpdateData {

    public MeterUpdateData() {
    }

    @SerializedName("SerialNumber") public String serialNumber;
    @SerializedName("GatewaySerialNumber") public String gatewaySerialNumber;
    @SerializedName("ManufacturerDevice") public String manufacturerDevice;
    @SerializedName("DeviceType") public String deviceType;
    /**
     * Coordinates are Strings rather than numbers, so they are serialized as JSON strings in
     * whatever format the caller sets.
     */
    @SerializedName("UpdatedLongitude") public String updatedLongitude;
    @SerializedName("UpdatedLatitude") public String updatedLatitude;
    /**
     * By default Gson leaves null lists out of its output, so an unset list sends no key at all
     * instead of an empty array.
     */
    @SerializedName("PresentationProperties") public List<PresentationPropertyData> presentationProperties;
    @SerializedName("InternalMeterType") public String internalMeterType;
    @SerializedName("ConsumptionType") public String consumptionType;
    @SerializedName("DeviceInventory") public List<DeviceInventoryData> deviceInventory;

}
