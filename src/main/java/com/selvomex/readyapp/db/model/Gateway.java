/*
 * Maps a gateway row that holds a required serial number and optional encryption key, device name
 * and manufacturer, plus the sync id and version exposed through SyncRecord. The hand-written
 * equals and hashCode compare the same five values: encryptionKey, id, serialNumber, deviceName
 * and manufacturer. Because syncId and version are not compared, two gateways that differ only in
 * those values are equal and hash alike.
 */
package com.selvomex.readyapp.db.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.selvomex.readyapp.db.EncryptedField;
import com.selvomex.readyapp.db.SyncRecord;
import com.selvomex.readyapp.db.dao.GatewayDaoImpl;

import java.io.Serializable;

@DatabaseTable(tableName = "gateway", daoClass = GatewayDaoImpl.class)
public class Gateway implements SyncRecord, Serializable {

	/*
	 * Database identifier used by ORMLite
	 */
	@DatabaseField(columnName = "_id", generatedId = true)
	public int id;

	/*
	 * Record sync id
	 */
	@DatabaseField(columnName = "syncid", canBeNull = false, unique = true)
	public String syncId;

	/*
	 * Database record version number
	 */
	@DatabaseField(columnName = "version")
	public long version;

	/*
	 * Encryption key
	 */
	@DatabaseField(columnName = "encryption_key", canBeNull = true)
	@EncryptedField
	public String encryptionKey;

	/*
	 * Gateway serial
	 */
	@DatabaseField(columnName = "serial_number", canBeNull = false)
	public String serialNumber;

	/*
	 * Optional device name
	 */
	@DatabaseField(columnName = "device_name", canBeNull = true)
	public String deviceName;

	/*
	 * Gateway manufacturer
	 */
	@DatabaseField(columnName = "manufacturer", canBeNull = true)
	public String manufacturer;

	/*
	 * Constructors
	 */
	public Gateway() {

	}

	/**
	 * Compares the class and then each field in turn, returning false at the first mismatch. For
	 * each string field, two nulls count as equal, and a null never equals a non-null.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Exact class comparison means a subclass instance never equals a Gateway, which keeps the
		// result symmetric.
		if (Gateway.class != obj.getClass())
			return false;
		Gateway other = (Gateway) obj;
		if (encryptionKey == null) {
			if (other.encryptionKey != null)
				return false;
		} else if (!encryptionKey.equals(other.encryptionKey))
			return false;
		// Because id takes part in equality, an object compares differently before and after a
		// generated id is assigned.
		if (id != other.id)
			return false;
		if (serialNumber == null) {
			if (other.serialNumber != null)
				return false;
		} else if (!serialNumber.equals(other.serialNumber))
			return false;
		if (deviceName == null) {
			if (other.deviceName != null)
				return false;
		} else if (!deviceName.equals(other.deviceName))
			return false;
		if (manufacturer == null) {
			if (other.manufacturer != null)
				return false;
		} else if (!manufacturer.equals(other.manufacturer))
			return false;
		return true;
	}

	@Override
	public int getId() {
		return id;
	}

	@Override
	public String getSyncId() {
		return syncId;
	}

	@Override
	public long getVersion() {
		return version;
	}

	/**
	 * Combines the same fields as equals, so equal gateways always hash alike, and a null field
	 * counts as 0. For example, with id 5 and all strings null, the result goes 1, 31, 966, 29946,
	 * 928326 and ends at 28778106.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((encryptionKey == null) ? 0 : encryptionKey.hashCode());
		result = prime * result + id;
		result = prime * result + ((serialNumber == null) ? 0 : serialNumber.hashCode());
		result = prime * result + ((deviceName == null) ? 0 : deviceName.hashCode());
		result = prime * result + ((manufacturer == null) ? 0 : manufacturer.hashCode());
		return result;
	}

	@Override
	public void setId(int id) {
		this.id = id;
	}

}
