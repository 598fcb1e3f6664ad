/*
 * Join row linking one image to one meter exchange, with Lombok accessors. The two foreign keys
 * form a composite unique key, so the same image can be linked to a given exchange only once. A
 * loaded row holds objects with only their ids filled unless refreshed.
 */
package com.selvomex.readyapp.db.model;

import lombok.Getter;
import lombok.Setter;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.selvomex.readyapp.db.Identifiable;
import com.selvomex.readyapp.db.dao.MeterExchangeImageRelationDaoImpl;

@Getter
@Setter
@DatabaseTable(tableName = "meterExchange_image_relation", daoClass = MeterExchangeImageRelationDaoImpl.class)
public class MeterExchangeImageRelation implements Identifiable{
	
	@DatabaseField(generatedId = true, columnName="_id")
	public int id;

	@DatabaseField(canBeNull = false,uniqueCombo=true, foreign = true, columnName="image_id")
	public Image image;
	
	@DatabaseField(canBeNull = false,uniqueCombo=true, foreign = true, columnName="meter_exchange_id")
	public MeterExchange meterExchange;

	@Override
	public int getId() {
		return id;
	}

	@Override
	public void setId(int id) {
		this.id=id;
	}
}
