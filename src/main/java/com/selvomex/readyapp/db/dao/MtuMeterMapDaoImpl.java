/*
 * Plain ORMLite DAO for MtuMeterMap rows over the given connection source, with no overridden
 * operations.
 */
package com.selvomex.readyapp.db.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;
import com.selvomex.readyapp.db.model.MtuMeterMap;

import java.sql.SQLException;

public class MtuMeterMapDaoImpl extends BaseDaoImpl<MtuMeterMap, Integer> implements MtuMeterMapDao {

    public MtuMeterMapDaoImpl(ConnectionSource conn) throws SQLException {
        super(conn, MtuMeterMap.class);
    }
}
