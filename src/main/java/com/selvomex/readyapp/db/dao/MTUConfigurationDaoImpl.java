/*
 * ORMLite DAO for MTUConfiguration with no overrides, so every query, create and delete comes
 * straight from BaseDaoImpl.
 */
package com.selvomex.readyapp.db.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;
import com.selvomex.readyapp.db.model.MTUConfiguration;

import java.sql.SQLException;

public class MTUConfigurationDaoImpl extends BaseDaoImpl<MTUConfiguration, Integer> implements MTUConfigurationDao {

    public MTUConfigurationDaoImpl(ConnectionSource connectionSource) throws SQLException {
        super(connectionSource, MTUConfiguration.class);
    }
}
