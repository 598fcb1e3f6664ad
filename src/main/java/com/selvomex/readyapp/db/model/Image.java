/*
 * Maps an image row that holds an optional file type and two optional byte-array payloads, a small
 * one and a full one. It also holds the sync id and version returned through SyncRecord.
 */
package com.selvomex.readyapp.db.model;

import lombok.Getter;
import lombok.Setter;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.selvomex.readyapp.db.SyncRecord;
import com.selvomex.readyapp.db.dao.ImageDaoImpl;

/**
 * Lombok adds getters and setters for the fields and keeps the explicit SyncRecord methods below
 * instead of generating duplicates.
 */
@Getter
@Setter
@DatabaseTable(tableName = "image", daoClass = ImageDaoImpl.class)
public class Image implements SyncRecord {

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
	 * File type
	 */
	@DatabaseField(columnName = "file_type", canBeNull = true)
	public String fileType;

	/*
	 * Small image data
	 */
	@DatabaseField(columnName = "file_data_small", canBeNull = true, dataType = DataType.BYTE_ARRAY)
	public byte[] fileDataSmall;

	/*
	 * Image data
	 */
	@DatabaseField(columnName = "file_data", canBeNull = true, dataType = DataType.BYTE_ARRAY)
	public byte[] fileData;

	/**
	 * ORMLite builds loaded rows through this no-argument constructor.
	 */
	public Image() {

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
