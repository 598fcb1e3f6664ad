/*
 * Plain ORMLite DAO for InfoCodeDb with no overrides; BaseDaoImpl supplies every operation.
 */
package com.selvomex.readyapp.db.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;
import com.selvomex.readyapp.db.model.InfoCodeDb;

import java.sql.SQLException;

public class InfoCodeDaoImpl extends BaseDaoImpl<InfoCodeDb, Integer> implements InfoCodeDao {

    public InfoCodeDaoImpl(ConnectionSource connectionSource) throws SQLException {
        super(connectionSource, InfoCodeDb.class);
    }
}
