/*
 * Maps one row of the "changes" table that holds a required text payload. Each row is identified
 * by a generated integer id and a unique, non-null sync id, and carries a version number. The
 * SyncRecord accessors return these three values, and setId lets callers overwrite the id.
 */
package com.selvomex.readyapp.db.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.selvomex.readyapp.db.SyncRecord;
import com.selvomex.readyapp.db.dao.ChangeDaoImpl;

import java.io.Serializable;

@DatabaseTable(tableName = "changes", daoClass = ChangeDaoImpl.class)
public class Change implements SyncRecord, Serializable {

	/**
	 * Holds 0 on a new object until ORMLite writes the key it generated on insert back into this
	 * field.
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
	 * Change data
	 */
	@DatabaseField(columnName = "data", canBeNull = false)
	public String data;

	/**
	 * ORMLite builds loaded rows through this no-argument constructor and then fills the fields.
	 */
	public Change() {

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
