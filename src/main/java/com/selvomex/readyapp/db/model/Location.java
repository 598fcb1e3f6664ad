/*
 * Maps a synced location row with a generated id, sync id and version. Every descriptive column is
 * optional text, including the street name and number, two address lines, country, city, postal
 * code, state abbreviation, note and pressure offset. Latitude, longitude and elevation are also
 * stored as strings, so any numeric parsing or validation happens outside this class. The
 * SyncRecord accessors return the id, sync id and version, and setId overwrites the id.
 */
package com.selvomex.readyapp.db.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.selvomex.readyapp.db.SyncRecord;
import com.selvomex.readyapp.db.dao.LocationDaoImpl;

import java.io.Serializable;

/**
 * Every descriptive column allows null, so a row can be saved with only its sync id set.
 */
@DatabaseTable(tableName = "location", daoClass = LocationDaoImpl.class)
public class Location implements SyncRecord, Serializable {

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
	 * Street name
	 */
	@DatabaseField(columnName = "streetName", canBeNull = true)
	public String streetName;

	/**
	 * Street number
	 */
	@DatabaseField(columnName = "streetNumber", canBeNull = true)
	public String streetNumber;

	/**
	 * Street address line 1
	 */
	@DatabaseField(columnName = "address", canBeNull = true)
	public String address;
	
	/**
	 * Street address line 2
	 */
	@DatabaseField(columnName = "address2", canBeNull = true)
	public String address2;

	/**
	 * Country
	 */
	@DatabaseField(columnName = "country", canBeNull = true)
	public String country;

	/**
	 * City
	 */
	@DatabaseField(columnName = "city", canBeNull = true)
	public String city;

	/**
	 * Postal code
	 */
	@DatabaseField(columnName = "postalCode", canBeNull = true)
	public String postalCode;

	/**
	 * State abbreviation code
	 */
	@DatabaseField(columnName = "stateAbbreviation", canBeNull = true)
	public String stateAbbreviation;

	/**
	 * Latitude
	 */
	@DatabaseField(columnName = "latitude", canBeNull = true)
	public String latitude;

	/**
	 * Longitude
	 */
	@DatabaseField(columnName = "longitude", canBeNull = true)
	public String longitude;

	/**
	 * Elevation
	 */
	@DatabaseField(columnName = "elevation", canBeNull = true)
	public String elevation;

	/**
	 * General free text note
	 */
	@DatabaseField(columnName = "note", canBeNull = true)
	public String note;

	/**
	 * Pressure offset
	 */
	@DatabaseField(columnName = "pressureOffset", canBeNull = true)
	public String pressureOffset;

	/**
	 * Constructor
	 */
	public Location() {

	}

	/**
	 * Returns the generated key, which is 0 until the row has been inserted or setId has been
	 * called.
	 */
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
	 * Replaces the key ORMLite uses to match this object with its row.
	 */
	@Override
	public void setId(int id) {
		this.id = id;
	}
}
