/*
 * Maps an info_code row that records a required info code string, an optional OBIS code, the
 * integer id of an order execution and an optional read time.
 */
package com.selvomex.readyapp.db.model;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.selvomex.readyapp.db.Identifiable;
import com.selvomex.readyapp.db.dao.InfoCodeDaoImpl;

import java.util.Date;

@DatabaseTable(daoClass = InfoCodeDaoImpl.class, tableName = "info_code")
public class InfoCodeDb implements Identifiable {

	/**
	 * With id = true, the key is not generated. Callers must set the id before create, and
	 * creating a second row with the same id fails.
	 */
	@DatabaseField(canBeNull = false, columnName = "_id", id = true, unique = true)
	public int id;

	@DatabaseField(canBeNull = false, columnName = "info_code")
	public String infoCode;

	@DatabaseField(canBeNull = true, columnName = "obis_code")
	public String obisCode;

	/**
	 * Stored as a plain integer, not as a foreign object, so no referenced row is loaded with it.
	 */
	@DatabaseField(canBeNull = false, columnName = "order_execution_id")
	public int orderExecutionId;

	/**
	 * DATE_LONG stores the Date as epoch milliseconds in a long column. A null Date is allowed.
	 */
	@DatabaseField(canBeNull = true, columnName = "read_time", dataType = DataType.DATE_LONG)
	public Date readTime;

	@Override
	public int getId() {
		return id;
	}

	@Override
	public void setId(int id) {
		this.id = id;
	}

}
