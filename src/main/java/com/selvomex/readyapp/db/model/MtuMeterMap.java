/*
 * Maps the link between an MTU and a meter serial number in the MtuMeterMap table, exposed as a
 * SyncRecord. The MTU is identified by serial number, manufacturer and MTU sync id. The
 * createMtuMeterMap factory fills the mapping fields and derives syncId from the same three values
 * that form the table's unique combination. equals and hashCode compare only the five mapping
 * fields, so two rows with different ids, versions or modified flags still count as equal.
 */
package com.selvomex.readyapp.db.model;

import android.provider.BaseColumns;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.selvomex.readyapp.db.SyncRecord;
import com.selvomex.readyapp.db.dao.MtuMeterMapDaoImpl;

import java.io.Serializable;

@DatabaseTable(tableName = "MtuMeterMap", daoClass = MtuMeterMapDaoImpl.class)
public class MtuMeterMap implements SyncRecord, Serializable {
    @DatabaseField(columnName = BaseColumns._ID, generatedId = true)
    public int id;

    /**
     * Together with mtuManufacturer and mtuSyncId this forms a unique combination, so one such
     * triple maps to at most one row.
     */
    @DatabaseField(columnName = "mtu_serial_number", canBeNull = false, uniqueCombo = true)
    public int mtuSerialNumber;

    @DatabaseField(columnName = "mtu_manufacturer", canBeNull = false, uniqueCombo = true)
    public String mtuManufacturer;

    @DatabaseField(columnName = "mtu_encoded_output_id", canBeNull = false)
    public String mtuEncodedOutputId;

    @DatabaseField(columnName = "mtu_sync_id", canBeNull = false, uniqueCombo = true)
    public int mtuSyncId;

    @DatabaseField(columnName = "meter_serial_number", canBeNull = false)
    public String meterSerialNumber;

    @DatabaseField(columnName = "syncid", canBeNull = false, unique = true)
    public String syncId;
    
    @DatabaseField(columnName = "version", canBeNull = true)
    public long version;
    
    @DatabaseField(columnName = "modified")
    public boolean modified;

    @Override
    public int getId() {
        return id;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Exact class check, so a subclass instance is never equal to an MtuMeterMap.
        if (MtuMeterMap.class != obj.getClass()) {
            return false;
        }
        MtuMeterMap other = (MtuMeterMap) obj;
        if (mtuSerialNumber != other.mtuSerialNumber) {
            return false;
        }
        if (mtuManufacturer == null) {
            if (other.mtuManufacturer != null)
                return false;
        } else if (!mtuManufacturer.equals(other.mtuManufacturer))
            return false;
        if (mtuEncodedOutputId == null) {
            if (other.mtuEncodedOutputId != null)
                return false;
        } else if (!mtuEncodedOutputId.equals(other.mtuEncodedOutputId))
            return false;
        if (mtuSyncId != other.mtuSyncId) {
            return false;
        }
        if (meterSerialNumber == null) {
            if (other.meterSerialNumber != null)
                return false;
        } else if (!meterSerialNumber.equals(other.meterSerialNumber))
            return false;
        return true;
    }
    
    @Override
    public String getSyncId(){
        return syncId;
    }
    
    @Override
    public long getVersion(){
        return version;
    }

    @Override
    public int hashCode() {
        // Uses the same five fields as equals, so equal objects get equal hash codes; id, syncId,
        // version and modified are left out of both.
        final int prime = 31;
        int result = 1;
        result = prime * result + mtuSerialNumber;
        result = prime * result + ((mtuManufacturer == null) ? 0 : mtuManufacturer.hashCode());
        result = prime * result + ((mtuEncodedOutputId == null) ? 0 : mtuEncodedOutputId.hashCode());
        result = prime * result + mtuSyncId;
        result = prime * result + ((meterSerialNumber == null) ? 0 : meterSerialNumber.hashCode());
        return result;
    }

    @Override
    public String toString() {
        String meterId = "MTU: ";

        // Manufacturer and serial are joined without a separator: manufacturer ABC, serial 1234,
        // output X, sync id 5 and meter M9 give "MTU: ABC1234, X, 5 connected to meter: M9".
        meterId += mtuManufacturer + mtuSerialNumber + ", " + mtuEncodedOutputId + ", " + mtuSyncId + " connected to meter: "
                + meterSerialNumber;

        return meterId;
    }

    @Override
    public void setId(int newId) {
        id = newId;
    }
    
    public static MtuMeterMap createMtuMeterMap(int mtuSerialNo, String mtuManufacturer, String mtuEncodedOutputId, int mtuSyncId, String meterSerialNo){
        MtuMeterMap mtuMeterMap = new MtuMeterMap();
        mtuMeterMap.mtuSerialNumber = mtuSerialNo;
        mtuMeterMap.mtuManufacturer = mtuManufacturer;
        mtuMeterMap.mtuEncodedOutputId = mtuEncodedOutputId;
        mtuMeterMap.mtuSyncId = mtuSyncId;
        mtuMeterMap.meterSerialNumber = meterSerialNo;
        // The int operand is followed by a String, so + concatenates rather than adds: serial
        // 1234, manufacturer ABC and sync id 5 give 1234ABC5. A null manufacturer becomes the text
        // null here. id, version and modified keep their defaults.
        mtuMeterMap.syncId = mtuMeterMap.mtuSerialNumber+mtuMeterMap.mtuManufacturer+mtuMeterMap.mtuSyncId;
        return mtuMeterMap;
    }
}
