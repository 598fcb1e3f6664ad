/*
 * ORMLite DAO for OrderMeterRelation rows with Integer ids, adding nothing beyond binding the
 * entity class to the connection source.
 */
package com.selvomex.readyapp.db.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;
import com.selvomex.readyapp.db.model.OrderMeterRelation;

import java.sql.SQLException;

public class OrderMeterRelationDaoImpl extends BaseDaoImpl<OrderMeterRelation, Integer> implements OrderMeterRelationDao
{
	public OrderMeterRelationDaoImpl( ConnectionSource connectionSource ) throws SQLException
	{
		super( connectionSource, OrderMeterRelation.class );
	}
}
