package com.selvomex.readyapp.meter;

/**
 * Keeps track of categories for devices
 */
public enum DeviceCategory {

    /**
     * Marks a device as a meter
     */
    Meter,
    /**
     * Marks a device as a gateway
     */
    Gateway,
    /**
     * Marks a device as infrastructure
     */
    Infrastructure,
    /**
     * The category could not be identified
     */
    Unknown

}
