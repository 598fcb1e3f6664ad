/*
 * Flattens a cached meter into the fields a meter list needs. fromRecord builds the display
 * address by joining street and house number, and sortDescending orders devices by sortOrder with
 * the highest first.
 */
package com.selvomex.readyapp.ui.readabledevice;

import com.selvomex.readyapp.util.TextHelper;
import com.selvomex.readyapp.cache.CachedMeter;

import java.util.Comparator;

public class ReadableDevice {
    public static final Comparator<ReadableDevice> sortDescending = new Comparator<ReadableDevice>() {
        @Override
        public int compare(ReadableDevice lhs, ReadableDevice rhs) {
            // rhs minus lhs puts the larger sortOrder first, for example 5 before 2.
            return rhs.sortOrder - lhs.sortOrder;
        }
    };
    public String address;
    public String street;
    public String houseNumber;
    public String serialNumber;
    public String type;
    public int sortOrder;
    public int customerId;
    public String customerName;
    public String customerNumber;

    public static ReadableDevice fromRecord(CachedMeter record) {
        ReadableDevice readableDevice = new ReadableDevice();
        readableDevice.street = record.address;
        readableDevice.houseNumber = record.address2;
        readableDevice.address = TextHelper.joinNonEmpty(readableDevice.street, readableDevice.houseNumber);
        readableDevice.serialNumber = record.serialNumber;
        // type is filled from the record's gateway serial number. sortOrder, customerName and
        // customerNumber keep their defaults until set elsewhere, for example by
        // attachCustomerNames.
        readableDevice.type = record.gatewaySerialNumber;
        readableDevice.customerId = record.customerId;
        return readableDevice;
    }
}
