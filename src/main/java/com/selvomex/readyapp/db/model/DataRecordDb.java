/*
 * Maps a data_record row that holds two required byte arrays, dib and vib, and a data byte count.
 * Each row links to its FormatSignatureDb, whose dataRecords collection lists these rows back.
 */
package com.selvomex.readyapp.db.model;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.selvomex.readyapp.db.Identifiable;
import com.selvomex.readyapp.db.dao.DataRecordDaoImpl;

@DatabaseTable(daoClass = DataRecordDaoImpl.class, tableName = "data_record")
public class DataRecordDb implements Identifiable {

	/**
	 * BYTE_ARRAY stores the array as raw bytes. It must be non-null on insert, and so must vib
	 * below.
	 */
	@DatabaseField(canBeNull = false, columnName = "dib", dataType = DataType.BYTE_ARRAY)
	public byte[] dib;

	@DatabaseField(canBeNull = false, columnName = "vib", dataType = DataType.BYTE_ARRAY)
	public byte[] vib;

	@DatabaseField(canBeNull = false, columnName = "data_bytes_count")
	public int dataBytesCount;

	@DatabaseField(generatedId = true, columnName = "_id")
	public int id;

	/**
	 * Only the signature's _id is stored in format_signature_id. Without a refresh, a loaded
	 * formatSignature has just its id set.
	 */
	@DatabaseField(columnName = "format_signature_id", foreign = true, canBeNull = false)
	public FormatSignatureDb formatSignature;

	@Override
	public int getId() {
		return id;
	}

	@Override
	public void setId(int id) {
		this.id = id;
	}

}
