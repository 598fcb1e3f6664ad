/*
 * Records one meter exchange as a sync record: the old and new meter serial numbers, types, reads
 * and read times, plus site address, customer, reason, state and technician. Lombok generates
 * getters and setters for the fields, except any accessor already written out here, such as getId
 * and setId. The two readings are foreign links to MeterOrderStatus rows that load along with the
 * exchange. oldSite, newSite and dirty exist only in memory.
 */
package com.selvomex.readyapp.db.model;

import lombok.Getter;
import lombok.Setter;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.selvomex.readyapp.cache.CachedMeter;
import com.selvomex.readyapp.db.EncryptedField;
import com.selvomex.readyapp.db.SyncRecord;
import com.selvomex.readyapp.db.dao.MeterExchangeDaoImpl;

import java.io.Serializable;
import java.util.Date;

@Getter
@Setter
@DatabaseTable(tableName = "meterExchange", daoClass = MeterExchangeDaoImpl.class)
public class MeterExchange implements SyncRecord, Serializable {

	@DatabaseField(generatedId=true, columnName="_id")
	public int id;

	@DatabaseField(canBeNull=true, columnName="address")
	@EncryptedField
	public String address;

	@DatabaseField(canBeNull=true, columnName="city")
	@EncryptedField
	public String city;
	
	@DatabaseField(canBeNull=true, columnName="completion_time")
	public Date completionTime;
	
	@DatabaseField(canBeNull=true, columnName = "customerName")
	@EncryptedField
	public String customerName;

	@DatabaseField(canBeNull=true, columnName = "customerNumber")
	@EncryptedField
	public String customerNumber;
	
	@DatabaseField(canBeNull = false, columnName="exchange_time")
	public Date exchangeTime;
	
	@DatabaseField(canBeNull=true, columnName="latitude")
	@EncryptedField
	public String latitude;

	@DatabaseField(canBeNull=true, columnName="longitude")
	@EncryptedField
	public String longitude;

	/**
	 * DATE_LONG stores the date as milliseconds since the epoch in a numeric column, unlike
	 * completionTime and exchangeTime, which use ORMLite's default date type.
	 */
	@DatabaseField(canBeNull=true, columnName="new_meter_read_time",dataType=DataType.DATE_LONG)
	public Date newMeterReadTime;

	/**
	 * foreignAutoRefresh makes ORMLite load the full MeterOrderStatus row, not just its id,
	 * whenever the exchange is read.
	 */
	@DatabaseField(canBeNull=true, columnName="new_meter_order_status",foreign=true, foreignAutoRefresh=true)
	public MeterOrderStatus newMeterReading;
	
	@DatabaseField(canBeNull=true, columnName="new_meter_serial_number")
	@EncryptedField
	public String newMeterSerialNumber;
	
	@DatabaseField(canBeNull=true, columnName="new_meter_type")
	public String newMeterType;
	
	@DatabaseField(canBeNull=true, columnName="note")
	public String note;
	
	@DatabaseField(canBeNull=true, columnName="old_meter_read_time",dataType=DataType.DATE_LONG)
	public Date oldMeterReadTime;
	
	@DatabaseField(canBeNull=true, columnName="old_meter_order_status",foreign=true, foreignAutoRefresh=true)
	public MeterOrderStatus oldMeterReading;
	
	@DatabaseField(canBeNull=true, columnName="old_meter_serial_number")
	@EncryptedField
	public String oldMeterSerialNumber;

	@DatabaseField(canBeNull=true, columnName="old_meter_type")
	public String oldMeterType;
	
	@DatabaseField(canBeNull=false, columnName="reason")
	public String reason;

	/**
	 * Starts at 0 both in the column default and in Java, since an int field is 0 unless set.
	 */
	@DatabaseField(canBeNull = false, columnName="state", defaultValue="0")
	public int state;

	@DatabaseField(canBeNull = true, columnName="technician")
	public String technician;
	
	@DatabaseField(columnName="syncid", canBeNull = false, unique=true)
	public String syncId;
	
	@DatabaseField(columnName="version")
	public long version;

	/**
	 * Not nullable, so an exchange with no updated position stores 0.0 here and in
	 * updatedLongitude rather than null.
	 */
	@DatabaseField(canBeNull = false, columnName="updated_latitude", defaultValue="0.0")
	public double updatedLatitude = 0;	

	@DatabaseField(canBeNull = false, columnName="updated_longitude", defaultValue="0.0")
	public double updatedLongitude = 0;	
	
	/**
	 * Not mapped to columns, so these site objects are lost when the exchange is saved and read
	 * back.
	 */
	public CachedMeter oldSite;
	public CachedMeter newSite;
	public boolean dirty;

	/**
	 * ORMLite needs this no-argument constructor to build rows. dirty starts false for each new
	 * instance.
	 */
	public MeterExchange() {
		dirty = false;
	}
	
	@Override
	public int getId() {
		return id;
	}

	@Override
	public void setId(int id) {
		this.id = id;
	}


	@Override
	public String getSyncId() {
		return syncId;
	}


	@Override
	public long getVersion() {
		return version;
	}

}
