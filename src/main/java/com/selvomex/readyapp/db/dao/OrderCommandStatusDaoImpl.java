/*
 * ORMLite DAO for OrderCommandStatus rows with Integer ids, adding nothing beyond binding the
 * entity class to the connection source.
 */
package com.selvomex.readyapp.db.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;
import com.selvomex.readyapp.db.model.OrderCommandStatus;

import java.sql.SQLException;

public class OrderCommandStatusDaoImpl extends BaseDaoImpl<OrderCommandStatus, Integer> implements OrderCommandStatusDao {

	public OrderCommandStatusDaoImpl(ConnectionSource connectionSource) throws SQLException {
		super(connectionSource, OrderCommandStatus.class);
	}
}
