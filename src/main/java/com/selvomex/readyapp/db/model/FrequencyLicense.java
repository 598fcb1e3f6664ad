/*
 * Maps a frequency_license row that stores a required license byte array and an integer license
 * version. It also holds the sync id and version exposed through SyncRecord. The generated _id is
 * written back on insert or set through setId.
 */
package com.selvomex.readyapp.db.model;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.selvomex.readyapp.db.SyncRecord;
import com.selvomex.readyapp.db.dao.FrequencyLicenseDaoImpl;

@DatabaseTable(tableName = "frequency_license", daoClass = FrequencyLicenseDaoImpl.class)
public class FrequencyLicense implements SyncRecord {

	@DatabaseField(columnName = "_id", generatedId = true)
	public int id;

	@DatabaseField(columnName = "syncid", canBeNull = false, unique = true)
	public String syncId;

	@DatabaseField(columnName = "version")
	public long version;

	/**
	 * Stored as raw bytes and required on insert. A null array fails the not-null constraint.
	 */
	@DatabaseField(columnName = "license", canBeNull = false, dataType = DataType.BYTE_ARRAY)
	public byte[] license;

	@DatabaseField(columnName = "license_version", canBeNull = false)
	public int licenseVersion;

	/**
	 * Empty constructor used by ORMLite to build rows when loading them.
	 */
	public FrequencyLicense() {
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

	@Override
	public void setId(int id) {
		this.id = id;
	}
}
