/*
 * Maps a device_inventory row that stores a string value read from one numeric address of a meter,
 * with an optional UTC read-time string.
 */
package com.selvomex.readyapp.db.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.selvomex.readyapp.db.dao.DeviceInventoryDaoImpl;

import lombok.NoArgsConstructor;

/**
 * ORMLite creates rows through the Lombok no-argument constructor.
 */
@NoArgsConstructor
@DatabaseTable(tableName = "device_inventory", daoClass = DeviceInventoryDaoImpl.class)
public class DeviceInventory {
	@DatabaseField(canBeNull = false, columnName = "meter_id", foreign = true, uniqueCombo = true)
	public Meter meter;

	@DatabaseField(canBeNull = false, columnName = "address", uniqueCombo = true)
	public int address;

	@DatabaseField(canBeNull = false, columnName = "value")
	public String value;

	@DatabaseField(columnName = "read_time_utc")
	public String readTimeUtc;

	/**
	 * The meter is not set here, and its column is not nullable, so it must be assigned before
	 * insert.
	 */
	public DeviceInventory(int address, String value, String readTimeUtc) {
		this.address = address;
		this.value = value;
		this.readTimeUtc = readTimeUtc;
	}
}
