/*
 * Maps a location2 row, the form that Infrastructure links to: optional address lines, city,
 * postal code, state abbreviation and coordinates, with a generated id. Unlike Location, it has no
 * sync id or version and implements only Identifiable.
 */
package com.selvomex.readyapp.db.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.selvomex.readyapp.db.Identifiable;
import com.selvomex.readyapp.db.dao.Location2DaoImpl;

import java.io.Serializable;

/**
 * Latitude and longitude are kept as text, like the other columns.
 */
@DatabaseTable(tableName = "location2", daoClass = Location2DaoImpl.class)
public class Location2 implements Identifiable, Serializable {

	/*
	 * Database identifier used by ORMLite
	 */
	@DatabaseField(columnName = "_id", generatedId = true)
	public int id;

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
	 * Returns 0 until ORMLite assigns the generated key on insert.
	 */
	@Override
	public int getId() {
		return id;
	}

	/**
	 * Overwrites the key that update and delete calls use to find this row.
	 */
	@Override
	public void setId(int id) {
		this.id = id;
	}

}
