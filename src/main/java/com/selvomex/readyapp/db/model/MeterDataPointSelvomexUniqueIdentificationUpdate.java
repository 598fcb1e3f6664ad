package com.selvomex.readyapp.db.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.selvomex.readyapp.db.dao.MeterDataPointSelvomexUniqueIdentificationUpdateDaoImpl;

/**
 * Uses the same identification as MeterDataPointSelvomexUniqueIdentification, with timestamp added
 * to the uniqueCombo. That allows one row per meter and timestamp. It has no syncId or version and
 * is not a SyncRecord.
 */
@DatabaseTable(tableName = "MeterDataPointSelvomexUniqueIdentificationUpdate", daoClass = MeterDataPointSelvomexUniqueIdentificationUpdateDaoImpl.class)
public class MeterDataPointSelvomexUniqueIdentificationUpdate {
	@DatabaseField(columnName="_id", generatedId = true)
	public int id;
	
	@DatabaseField(columnName="meter_serial_number", canBeNull = false, uniqueCombo=true)
	public String meterSerialNumber;

	@DatabaseField(columnName="meter_manufacturer", uniqueCombo=true)
	public String meterManufacturer;

	/**
	 * Text, so uniqueness is decided on the exact string. The same instant written two ways counts
	 * as two keys.
	 */
	@DatabaseField(canBeNull = false, uniqueCombo=true, columnName="timestamp")
	public String timestamp;
	
	@DatabaseField(columnName="gateway_serial_number")
	public int gatewaySerialNumber;
	
	@DatabaseField(columnName="gateway_manufacturer")
	public String gatewayManufacturer;
}
