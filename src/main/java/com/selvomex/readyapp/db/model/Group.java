/*
 * Maps a named row of the "group" table with an integer size, a generated id, and the sync id and
 * version exposed through SyncRecord. GroupMeterRelation rows link a group to its meters.
 */
package com.selvomex.readyapp.db.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.selvomex.readyapp.db.SyncRecord;
import com.selvomex.readyapp.db.dao.GroupDaoImpl;

@DatabaseTable(tableName = "group", daoClass = GroupDaoImpl.class)
public class Group implements SyncRecord {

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

	/**
	 * This field has no DatabaseField annotation, so it is never stored. It is false on every
	 * freshly loaded or constructed object.
	 */
	public boolean dirty = false;

	/**
	 * This field is not stored either and lives only in memory, starting at false.
	 */
	public boolean deleted = false;

	/**
	 * Group name
	 */
	@DatabaseField(columnName = "name", canBeNull = false)
	public String name;

	/**
	 * The column is nullable, but as a primitive int it reads as 0 when unset.
	 */
	@DatabaseField(columnName = "size")
	public int size;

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
