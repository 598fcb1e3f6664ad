/*
 * Plain ORMLite DAO for MeterUpdatePackage rows. Every operation keeps the base behaviour, so
 * deletes remove only the package row itself.
 */
package com.selvomex.readyapp.db.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;
import com.selvomex.readyapp.db.model.MeterUpdatePackage;

import java.sql.SQLException;

public class MeterUpdatePackageDaoImpl extends BaseDaoImpl<MeterUpdatePackage, Integer> implements MeterUpdatePackageDao {

    public MeterUpdatePackageDaoImpl(ConnectionSource conn) throws SQLException {
        super(conn, MeterUpdatePackage.class);
    }
}
