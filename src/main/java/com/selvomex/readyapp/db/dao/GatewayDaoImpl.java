/*
 * Plain ORMLite DAO for Gateway with no overrides; BaseDaoImpl supplies every operation.
 */
package com.selvomex.readyapp.db.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;
import com.selvomex.readyapp.db.model.Gateway;

import java.sql.SQLException;

public class GatewayDaoImpl extends BaseDaoImpl<Gateway, Integer> implements GatewayDao {

    public GatewayDaoImpl(ConnectionSource connectionSource) throws SQLException {
        super(connectionSource, Gateway.class);
    }

}
