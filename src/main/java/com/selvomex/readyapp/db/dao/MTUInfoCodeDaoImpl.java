/*
 * ORMLite DAO for MTUInfoCode with no overrides, so every query, create and delete comes straight
 * from BaseDaoImpl.
 */
package com.selvomex.readyapp.db.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;
import com.selvomex.readyapp.db.model.MTUInfoCode;

import java.sql.SQLException;

public class MTUInfoCodeDaoImpl extends BaseDaoImpl<MTUInfoCode, Integer> implements MTUInfoCodeDao {

    public MTUInfoCodeDaoImpl(ConnectionSource connectionSource) throws SQLException {
        super(connectionSource, MTUInfoCode.class);
    }
}
