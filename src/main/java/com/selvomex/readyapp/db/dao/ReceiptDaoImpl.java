/*
 * ORMLite DAO for Receipt rows with Integer ids, adding nothing beyond binding the entity class to
 * the connection source.
 */
package com.selvomex.readyapp.db.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;
import com.selvomex.readyapp.db.model.Receipt;

import java.sql.SQLException;

public class ReceiptDaoImpl extends BaseDaoImpl<Receipt, Integer> implements ReceiptDao
{
	public ReceiptDaoImpl(ConnectionSource connectionSource) throws SQLException {
		super( connectionSource, Receipt.class );
	}
}
