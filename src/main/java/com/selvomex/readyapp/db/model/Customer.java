/*
 * Maps a customer row with four optional text columns (mobile, phone, customer number and name),
 * each marked EncryptedField. It also holds the sync id and version that the SyncRecord methods
 * return. The Meter rows pointing at a customer are reached through a lazily loaded foreign
 * collection, which ORMLite ties to the customer's generated _id.
 */
package com.selvomex.readyapp.db.model;

import lombok.Getter;
import lombok.Setter;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;
import com.selvomex.readyapp.db.EncryptedField;
import com.selvomex.readyapp.db.SyncRecord;
import com.selvomex.readyapp.db.dao.CustomerDaoImpl;

import java.io.Serializable;

/**
 * Lombok generates getters and setters for the public fields. It skips any method that already
 * exists, so the hand-written getId, getSyncId, getVersion and setId below are kept as they are.
 */
@Getter
@Setter
@DatabaseTable(tableName = "customer", daoClass = CustomerDaoImpl.class)
public class Customer implements SyncRecord, Serializable{

	@DatabaseField(columnName = "_id", generatedId = true)
	public int id;

	@DatabaseField(columnName = "syncid", canBeNull = false, unique = true)
	public String syncId;

	@DatabaseField(columnName = "version")
	public long version;

	@DatabaseField(columnName = "customerMobile", canBeNull = true)
	@EncryptedField
	public String customerMobile;

	@DatabaseField(columnName = "customerPhone", canBeNull = true)
	@EncryptedField
	public String customerPhone;

	@DatabaseField(columnName = "customerNumber", canBeNull = true)
	@EncryptedField
	public String customerNumber;

	@DatabaseField(columnName = "customerName", canBeNull = true)
	@EncryptedField
	public String customerName;

	/**
	 * With eager set to false, Meter rows are queried only when the collection is iterated.
	 * ORMLite fills this field only for a Customer read through its DAO, so the no-argument
	 * constructor leaves it null.
	 */
	@ForeignCollectionField(eager = false)
	public ForeignCollection<Meter> meters;

	/*
	 * Constructors
	 */
	public Customer() {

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
