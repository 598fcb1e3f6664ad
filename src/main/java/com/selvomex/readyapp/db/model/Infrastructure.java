/*
 * Maps an infrastructure row with a required serial number, an optional encryption key, device
 * name and note, and a persisted modified flag. It also carries the sync id and version exposed
 * through SyncRecord. Its location links to a Location2 row that ORMLite loads automatically. The
 * syncState field has no DatabaseField annotation, so it exists only in memory and starts at 0.
 * The hand-written equals and hashCode compare only encryptionKey, id and serialNumber.
 */
package com.selvomex.readyapp.db.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.selvomex.readyapp.db.EncryptedField;
import com.selvomex.readyapp.db.SyncRecord;
import com.selvomex.readyapp.db.dao.InfrastructureDaoImpl;

import java.io.Serializable;

@DatabaseTable(tableName = "infrastructure", daoClass = InfrastructureDaoImpl.class)
public class Infrastructure implements SyncRecord, Serializable {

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
	@DatabaseField(columnName = "encryption_key")
	@EncryptedField
	public String encryptionKey;

	/*
	 * Modification flag
	 */
	@DatabaseField(columnName = "modified")
	public boolean modified = false;

	/*
	 * Serial number
	 */
	@DatabaseField(columnName = "serial_number", canBeNull = false)
	@EncryptedField
	public String serialNumber;

	/*
	 * Optional device name
	 */
	@DatabaseField(columnName = "device_name")
	public String deviceName;

	/*
	 * Device note
	 */
	@DatabaseField(columnName = "note", canBeNull = true)
	public String note;

	/*
	 * Device location
	 */
	@DatabaseField(columnName = "location_id", foreign = true, foreignAutoRefresh = true)
	public Location2 location;

	// Public variables not visible in database
	public int syncState = 0;

	/**
	 * ORMLite builds loaded rows through this no-argument constructor.
	 */
	public Infrastructure() {

	}

	/**
	 * Checks the class first, then encryptionKey, id and serialNumber. Two nulls match, and a null
	 * never matches a non-null. Rows differing only in name, note, location, flags or version are
	 * equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Exact class comparison means subclass instances never compare equal to an
		// Infrastructure.
		if (Infrastructure.class != obj.getClass())
			return false;
		Infrastructure other = (Infrastructure) obj;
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
	 * Uses the same three fields as equals, so equal objects hash alike. For example, with id 3
	 * and both strings null, the result goes 1, 31, 964 and ends at 29884.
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
	public void setId(int id) {
		this.id = id;
	}
}
