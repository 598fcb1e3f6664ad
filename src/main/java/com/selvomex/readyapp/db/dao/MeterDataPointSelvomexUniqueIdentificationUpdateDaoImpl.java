/*
 * Binds the base ORMLite DAO to MeterDataPointSelvomexUniqueIdentificationUpdate rows, so they are
 * created, queried, updated and deleted through the given connection source.
 */
package com.selvomex.readyapp.db.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;
import com.selvomex.readyapp.db.model.MeterDataPointSelvomexUniqueIdentificationUpdate;

import java.sql.SQLException;

/**
 * Plain DAO for MeterDataPointSelvomexUniqueIdentificationUpdate rows. Nothing is cascaded on
 * create, update or delete.
 */
public class MeterDataPointSelvomexUniqueIdentificationUpdateDaoImpl extends
        BaseDaoImpl<MeterDataPointSelvomexUniqueIdentificationUpdate, Integer> implements
        MeterDataPointSelvomexUniqueIdentificationUpdateDao {

    /**
     * Registers the entity class with the base DAO; a failure to build the table mapping surfaces
     * as SQLException.
     */
    public MeterDataPointSelvomexUniqueIdentificationUpdateDaoImpl(ConnectionSource conn) throws SQLException {
        super(conn, MeterDataPointSelvomexUniqueIdentificationUpdate.class);
    }
}
