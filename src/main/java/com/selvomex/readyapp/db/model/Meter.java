/*
 * Maps a meter to its ORMLite table and exposes it to sync as a SyncRecord. Persisted columns hold
 * identity, device details and several text values marked EncryptedField, while location, the two
 * plain lists and the sorting logic exist only in memory. The two foreign collections are filled
 * lazily from the presentation property and device inventory tables. Equality and hashing both
 * rest on encryption key, id and serial number only, which keeps them consistent for hash-based
 * collections.
 */
package com.selvomex.readyapp.db.model;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;
import com.selvomex.readyapp.db.EncryptedField;
import com.selvomex.readyapp.db.SyncRecord;
import com.selvomex.readyapp.db.dao.MeterDaoImpl;

import java.io.Serializable;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

@DatabaseTable(tableName = "meter", daoClass = MeterDaoImpl.class)
public class Meter implements SyncRecord, Serializable {

    // Orders meters by street name, then street number; the instance is not kept
    static {
        // Meters without a location sort before those with one, and two location-less meters fall
        // back to serial number order. Street names are compared case-insensitively in the default
        // locale, then street numbers numerically.
        new Comparator<Meter>() {
        // Captured once when the comparator is built, so later changes to the default locale do
        // not affect it.
        private final Locale locale = Locale.getDefault();

        @Override
        public int compare(Meter lhs, Meter rhs) {
            if (lhs.location == null && rhs.location == null)
                return (lhs.serialNumber.compareTo(rhs.serialNumber));
            else if (lhs.location == null && rhs.location != null)
                return (-1);
            else if (lhs.location != null && rhs.location == null)
                return (1);

            // Stays 0 when both street names are null, letting the comparison fall through to
            // street numbers.
            int streetResult = 0;

            if (lhs.location.streetName != null && rhs.location.streetName != null)
                streetResult = lhs.location.streetName.toLowerCase(locale).compareTo(rhs.location.streetName.toLowerCase(locale));
            else if (lhs.location.streetName == null && rhs.location.streetName != null)
                return (-1);
            else if (lhs.location.streetName != null && rhs.location.streetName == null)
                return (1);

            if (streetResult != 0)
                return (streetResult);

            try
            {
	            // Parsing gives numeric order: comparing "12" with "9" yields 12 - 9 = 3, so 9
	            // sorts first, where plain text order would put "12" first.
	            if (lhs.location.streetNumber != null && rhs.location.streetNumber != null)
	            	return(Integer.parseInt(lhs.location.streetNumber)-Integer.parseInt(rhs.location.streetNumber));
	            else if (lhs.location.streetNumber == null && rhs.location.streetNumber != null)
	                return (-1);
	            else if (lhs.location.streetNumber != null && rhs.location.streetNumber == null)
	                return (1);
	            else
	            	return(streetResult);
            }
            catch (NumberFormatException e)
            {
            	// A number such as "12a" throws during parsing. Here streetResult is always 0,
            	// because a nonzero street result returned earlier, so such meters count as equal.
            	return(streetResult);
            }
        }
        };
    }

    // ================================ id ===================================

    @DatabaseField(columnName = "_id", generatedId = true)
    public int id;

    // =============================== syncId ================================

    @DatabaseField(canBeNull = false, columnName = "syncid", unique = true)
    public String syncId;

    // =============================== version ===============================

    @DatabaseField(columnName = "version")
    public long version;

    // ========================= gatewaySerialNumber =========================

    @DatabaseField(canBeNull = true, columnName = "gateway_serial_number")
    public String gatewaySerialNumber;

    // =========================== serialNumber ==============================

    @DatabaseField(canBeNull = false, columnName = "serial_number")
    @EncryptedField
    public String serialNumber;

    // =========================== meterType =================================

    @DatabaseField(canBeNull = true, columnName = "meter_type")
    public String meterType;

    // =========================== encryptionKey =============================

    @DatabaseField(canBeNull = true, columnName = "encryption_key")
    @EncryptedField
    public String encryptionKey;

    // ====================== electronicallyRead =============================

    @DatabaseField(canBeNull = true, columnName = "electronically_read")
    public boolean electronicallyRead;

    // ======================== deviceType ===================================

    @DatabaseField(canBeNull = true, columnName = "device_type")
    public String deviceType;

    // ======================= consumptionType ===============================

    @DatabaseField(canBeNull = true, columnName = "consumption_type")
    public String consumptionType;

    // ======================= location ======================================

    @DatabaseField(canBeNull = true, columnName = "location_id")
    @EncryptedField
    public String locationId;

    // ======================= updated location ==============================

    @DatabaseField(canBeNull = true, columnName = "updatedLatitude")
    @EncryptedField
    public String updatedLatitude;

    /**
     * Paired with updatedLatitude. Both are nullable text rather than numbers, so either can be
     * missing on its own.
     */
    @DatabaseField(canBeNull = true, columnName = "updatedLongitude")
    @EncryptedField
    public String updatedLongitude;

    // ====================== manufacturerDevice =============================

    @DatabaseField(canBeNull = true, columnName = "manufacturer_device")
    public String manufacturerDevice;

    // ====================== internalMeterType ==============================

    @DatabaseField(canBeNull = false, columnName = "internal_meter_type")
    public String internalMeterType;

    //CUSTOMER

    @DatabaseField(canBeNull = true, foreign = true, columnName = "customer_id")
    @EncryptedField(foreign = true)
    public Customer customer;

    // ================================ modified =============================

    @DatabaseField(canBeNull = true, columnName = "modified")
    public boolean modified = false;

    // ========================== location_modified ==========================

    @DatabaseField(canBeNull = true, columnName = "location_modified")
    public boolean location_modified = false;

    // ======================== measure point ================================

    @DatabaseField(canBeNull=true, columnName="measure_point")
    public Long measurePointId;

    /**
     * eager = false makes ORMLite return a lazy collection that queries the PresentationProperty
     * table when iterated, so a database connection must still be open at that time.
     */
    @ForeignCollectionField(eager = false, columnName = "presentationProperties")
	public ForeignCollection<PresentationProperty> presentationProperties;

    /**
     * Lazy in the same way as presentationProperties, loading DeviceInventory rows only on
     * iteration.
     */
    @ForeignCollectionField(eager = false, columnName = "deviceInventory")
    public ForeignCollection<DeviceInventory> deviceInventory;

    //Properties that are not persisted in the database

    public Location location;

    /**
     * Plain list with no column mapping, so the ORM neither saves nor loads it. It is separate
     * from the lazy presentationProperties collection.
     */
    public List<PresentationProperty> presentationPropertyList;

    /**
     * Unmapped, like presentationPropertyList, and separate from the lazy deviceInventory
     * collection.
     */
    public List<DeviceInventory> deviceInventoryList;
	
    @Override
    public int getId() {
        return id;
    }

    @Override
    public String getSyncId() {
        return syncId;
    }

    @Override
    public void setId(int id) {
        this.id = id;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Meter other = (Meter) obj;
        // Null-safe comparison: two null keys match, while one null key does not.
        if (encryptionKey == null) {
            if (other.encryptionKey != null)
                return false;
        } else if (!encryptionKey.equals(other.encryptionKey))
            return false;
        if (id != other.id)
            return false;
        if (serialNumber == null) {
            if (other.serialNumber != null)
                return false;
        } else if (!serialNumber.equals(other.serialNumber))
            return false;
        return true;
    }

    /**
     * Combines the same three fields that equals checks, each as result = 31 * result + part
     * starting from 1, with null strings contributing 0.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((encryptionKey == null) ? 0 : encryptionKey.hashCode());
        result = prime * result + id;
        result = prime * result + ((serialNumber == null) ? 0 : serialNumber.hashCode());
        return result;
    }

	@Override
	public long getVersion() {
		return version;
	}

}
