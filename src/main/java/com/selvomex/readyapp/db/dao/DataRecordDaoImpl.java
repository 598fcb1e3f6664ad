/*
 * ORMLite DAO for DataRecordDb with no overrides, so every query, create and delete comes straight
 * from BaseDaoImpl.
 */
package com.selvomex.readyapp.db.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;
import com.selvomex.readyapp.db.model.DataRecordDb;

import java.sql.SQLException;

public class DataRecordDaoImpl extends BaseDaoImpl<DataRecordDb, Integer> implements DataRecordDao {

    public DataRecordDaoImpl(ConnectionSource connectionSource) throws SQLException {
        super(connectionSource, DataRecordDb.class);
    }
}
