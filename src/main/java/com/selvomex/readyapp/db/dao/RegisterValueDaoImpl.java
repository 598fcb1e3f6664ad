/*
 * ORMLite DAO for RegisterValue rows with Integer ids, adding nothing beyond binding the entity
 * class to the connection source.
 */
package com.selvomex.readyapp.db.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;
import com.selvomex.readyapp.db.model.RegisterValue;

import java.sql.SQLException;

public class RegisterValueDaoImpl extends BaseDaoImpl<RegisterValue, Integer> implements RegisterValueDao
{
	public RegisterValueDaoImpl(ConnectionSource connectionSource) throws SQLException
	{
		super( connectionSource, RegisterValue.class );
	}
}
