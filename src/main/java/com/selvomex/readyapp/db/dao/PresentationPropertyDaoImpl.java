/*
 * ORMLite DAO for PresentationProperty rows with Integer ids, adding nothing beyond binding the
 * entity class to the given connection source.
 */
package com.selvomex.readyapp.db.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;
import com.selvomex.readyapp.db.model.PresentationProperty;

import java.sql.SQLException;

public class PresentationPropertyDaoImpl extends BaseDaoImpl<PresentationProperty, Integer> implements PresentationPropertyDao
{
	public PresentationPropertyDaoImpl(ConnectionSource connectionSource) throws SQLException {
		super( connectionSource, PresentationProperty.class );
	}
}
