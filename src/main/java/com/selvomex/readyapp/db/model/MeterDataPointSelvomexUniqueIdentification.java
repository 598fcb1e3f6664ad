/*
 * Persisted sync record pairing a meter, identified by serial number and manufacturer, with a
 * gateway serial number and manufacturer. The meter pair is a composite unique key, giving one row
 * per meter, and the manufacturer may be null. Equality and hashing use version and the four
 * serial and manufacturer values but not the row id or sync id, so two rows with different ids can
 * be equal.
 */
package com.selvomex.readyapp.db.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.selvomex.readyapp.db.SyncRecord;
import com.selvomex.readyapp.db.dao.MeterDataPointSelvomexUniqueIdentificationDaoImpl;

import java.io.Serializable;

@DatabaseTable(tableName = "MeterDataPointSelvomexUniqueIdentification", daoClass = MeterDataPointSelvomexUniqueIdentificationDaoImpl.class)
public class MeterDataPointSelvomexUniqueIdentification implements SyncRecord, Serializable {
	
	@DatabaseField(columnName="_id", generatedId = true)
	public int id;
	
	@DatabaseField(canBeNull = false, columnName="syncid", unique=true)
	public String syncId;
	
	@DatabaseField(columnName="version")
	public long version;
	
	@DatabaseField(columnName="meter_serial_number", canBeNull = false, uniqueCombo=true)
	public String meterSerialNumber;

	@DatabaseField(columnName="meter_manufacturer", uniqueCombo=true)
	public String meterManufacturer;
		
	/**
	 * Unlike the meter serial number, this is an int column, so gateway serials must fit in 32
	 * bits.
	 */
	@DatabaseField(columnName="gateway_serial_number")
	public int gatewaySerialNumber;
	
	@DatabaseField(columnName="gateway_manufacturer")
	public String gatewayManufacturer;

	@Override
	public int getId() {
		return id;
	}

	@Override
	public void setId(int id) {
		this.id=id;
	}

	@Override
	public String getSyncId() {
		return syncId;
	}

	@Override
	public long getVersion() {
		return version;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		MeterDataPointSelvomexUniqueIdentification other = (MeterDataPointSelvomexUniqueIdentification) obj;
		// Version is compared first, so the same identification at two different versions is
		// unequal.
		if (version != other.version)
			return false;
		if (meterSerialNumber == null) {
			if (other.meterSerialNumber != null)
				return false;
		} else if (!meterSerialNumber.equals(other.meterSerialNumber))
			return false;
		if (meterManufacturer == null) {
			if (other.meterManufacturer != null)
				return false;
		} else if (!meterManufacturer.equals(other.meterManufacturer))
			return false;
		if (gatewaySerialNumber != other.gatewaySerialNumber)
			return false;
		if (gatewayManufacturer == null) {
			if (other.gatewayManufacturer != null)
				return false;
		} else if (!gatewayManufacturer.equals(other.gatewayManufacturer))
			return false;
		return true;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// The cast keeps only the low 32 bits of version: 4294967297 (2^32 + 1) contributes 1, the
		// same as version 1. This still agrees with equals, since equal versions always hash
		// alike.
		result = prime * result + (int) version;
		result = prime * result + ((meterSerialNumber == null) ? 0 : meterSerialNumber.hashCode());
		result = prime * result + ((meterManufacturer == null) ? 0 : meterManufacturer.hashCode());		
		result = prime * result + gatewaySerialNumber;
		result = prime * result + ((gatewayManufacturer == null) ? 0 : gatewayManufacturer.hashCode());
		return result;
	}
}
