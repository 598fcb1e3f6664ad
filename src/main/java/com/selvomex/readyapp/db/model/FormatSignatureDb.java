/*
 * Maps a format_signature row that stores a unique checksum string under a generated id. It
 * exposes, through a lazy collection, the DataRecordDb rows whose format_signature_id points at
 * it.
 */
package com.selvomex.readyapp.db.model;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;
import com.selvomex.readyapp.db.Identifiable;
import com.selvomex.readyapp.db.dao.FormatSignatureDaoImpl;

import java.io.Serializable;

@DatabaseTable(daoClass = FormatSignatureDaoImpl.class, tableName = "format_signature")
public class FormatSignatureDb implements Identifiable, Serializable {

	@DatabaseField(generatedId = true, columnName = "_id")
	public int id;

	/**
	 * The unique constraint allows at most one row per checksum, so inserting the same checksum
	 * twice fails.
	 */
	@DatabaseField(canBeNull = false, columnName = "format_signature_id", unique = true)
	public String signatureChecksum;

	/**
	 * Filled by ORMLite only for a row read through its DAO, and queried only when iterated.
	 */
	@ForeignCollectionField(eager = false)
	public ForeignCollection<DataRecordDb> dataRecords;

	@Override
	public int getId() {
		return id;
	}

	@Override
	public void setId(int id) {
		this.id = id;
	}

}
