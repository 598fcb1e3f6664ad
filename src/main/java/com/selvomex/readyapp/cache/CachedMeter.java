/*
 * Flattens a Meter and its Location into one serializable snapshot holding ids, identification,
 * device typing and address fields. The constructor copies the values once. Without a location,
 * every location-derived field is null and locationId is -1. Without a customer, customerId is -1.
 * hasValidCoordinates and METER_COMPARATOR read only the copied strings, never the entities.
 */
package com.selvomex.readyapp.cache;

import com.selvomex.readyapp.util.TextHelper;
import com.selvomex.readyapp.util.TextUtils2;
import com.selvomex.readyapp.db.model.Customer;
import com.selvomex.readyapp.db.model.Location;
import com.selvomex.readyapp.db.model.Meter;

import app.meter.alarm.InfoCodeEntry;
import com.google.common.collect.ComparisonChain;
import com.google.common.collect.Ordering;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * A cached meter instance combining various properties of
 * Meter instances and their various associated entities and sources
 * like Customer, Location, etc.
 */
public class CachedMeter implements Serializable {

    public final int meterId;
    public final int customerId;
    public final int locationId;

    public final String serialNumber;
    public String gatewaySerialNumber;
    public final String encryptionKey;
    public final String latitude;
    public final String longitude;
    public final String elevation;
    public final String pressureOffset;
    public final String streetName;
    public final String houseNumber;
    public String address; // address line 1
	public String address2; // address line 2
    public final String city;
    public final String postalCode;
    public final String stateAbbreviation;
    public final String note;
    /**
     * Always starts as an empty list; the constructor copies nothing into it.
     */
    public List<InfoCodeEntry> measurePoints;
    public Date lastRead;

    public String deviceType;
    public String consumptionType;
    public String manufacturerDevice;
    public String meterType;
    public String internalMeterType;
    public boolean electronicallyRead;
    
    /**
     * Both constructors end in the one that overwrites this value, so the initial true never
     * survives construction.
     */
    public boolean hasMeasurePoint = true;

    @Deprecated
    public String getFormattedAddress() {
        return TextHelper.joinNonEmpty(address, address2);
    }

    public CachedMeter(Meter meter) {
        // Takes the location from the meter itself; use the two-argument constructor to supply a
        // different one.
        this(meter, meter.location);
    }

    public CachedMeter(Meter meter, Location location) {
        meterId = meter.id;
        Customer customer = meter.customer;
        // -1 stands for a missing customer, and likewise for a missing location.
        customerId = customer != null ? customer.id : -1;
        locationId = location != null ? location.id : -1;
        
        internalMeterType = meter.internalMeterType;
        serialNumber = meter.serialNumber;
        gatewaySerialNumber = meter.gatewaySerialNumber;
        encryptionKey = meter.encryptionKey;
        measurePoints = new ArrayList<InfoCodeEntry>();
        deviceType = meter.deviceType;
        consumptionType = meter.consumptionType;
        manufacturerDevice = meter.manufacturerDevice;
        meterType = meter.meterType;
        electronicallyRead = meter.electronicallyRead;
        
        // True only for a non-null, non-negative measurePointId: null or -1 give false, while 0
        // gives true.
        hasMeasurePoint = (meter.measurePointId == null || meter.measurePointId < 0) ? false : true;
        
        if (location != null) {
            latitude = location.latitude;
            longitude = location.longitude;
            elevation = location.elevation;
            pressureOffset = location.pressureOffset;
            // TextHelper splits the street name and house number out of the first address line,
            // which lets the comparator order meters by them.
            streetName = TextHelper.extractName(location.address);
            houseNumber = TextHelper.extractNumber(location.address);
            address = location.address;
            address2 = location.address2;
            city = location.city;
            postalCode = location.postalCode;
            stateAbbreviation = location.stateAbbreviation;
            note = location.note;
        } else {
            latitude = null;
            longitude = null;
            elevation = null;
            pressureOffset = null;
            streetName = null;
            houseNumber = null;
            address = null;
            address2 = null;
            city = null;
            postalCode = null;
            stateAbbreviation = null;
            note = null;
        }
    }

    /**
     * All checks compare text, so only the exact string "0.0" is rejected; "0" or "0.00" still
     * count as valid coordinates.
     */
    public boolean hasValidCoordinates() {
        return latitude != null
                && longitude != null
                && !latitude.isEmpty()
                && !longitude.isEmpty()
                && !latitude.equals("0.0")
                && !longitude.equals("0.0");
    }

    // Orders by street name, then house number, then serial number
	public static final Comparator<CachedMeter> METER_COMPARATOR = new Comparator<CachedMeter>(){
		@Override
		public int compare(CachedMeter first, CachedMeter second) {
			// Street names compare naturally with nulls last. House and serial numbers compare as
			// integers, with blank or non-numeric values mapped to -1 so they sort first. Example:
			// "9" sorts before "12", and "12a" becomes -1 and sorts ahead of both.
			return ComparisonChain.start()
			.compare(first.streetName, second.streetName, Ordering.natural().nullsLast())
			.compare(parseNumberOrNegative(first.houseNumber), parseNumberOrNegative(second.houseNumber))
			.compare(parseNumberOrNegative(first.serialNumber), parseNumberOrNegative(second.serialNumber))
			.result();
		}
		
		// Returns -1 for null, blank or unparsable text, and also for digits beyond int range,
		// such as a serial above 2147483647.
		private int parseNumberOrNegative(String string){
			if( TextUtils2.isNullOrBlank(string) ){
				return -1;
			}
			try{
				return Integer.parseInt(string);
			} catch(NumberFormatException ex) {
				return -1;
			}	
		}
	};

}
