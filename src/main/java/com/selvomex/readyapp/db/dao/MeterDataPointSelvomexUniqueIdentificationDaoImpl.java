/*
 * Treats a unique-identification row as obsolete once it has lost its gateway manufacturer or
 * gateway serial number, so update deletes it instead of writing it. Other operations keep the
 * base ORMLite behaviour.
 */
package com.selvomex.readyapp.db.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;
import com.selvomex.readyapp.db.model.MeterDataPointSelvomexUniqueIdentification;

import java.sql.SQLException;

/**
 * MeterDataPointSelvomexUniqueIdentification DaoImpl
 */
public class MeterDataPointSelvomexUniqueIdentificationDaoImpl extends BaseDaoImpl<MeterDataPointSelvomexUniqueIdentification, Integer> implements MeterDataPointSelvomexUniqueIdentificationDao {
    public MeterDataPointSelvomexUniqueIdentificationDaoImpl(ConnectionSource conn) throws SQLException {
        super(conn, MeterDataPointSelvomexUniqueIdentification.class);
    }

    @Override
    public int update(final MeterDataPointSelvomexUniqueIdentification meterDataPointSelvomexUniqueIdentification) throws SQLException {

        // A null argument is rejected with IllegalArgumentException before any database access.
        if (meterDataPointSelvomexUniqueIdentification == null) {
            throw new IllegalArgumentException("Missing meterDataPointSelvomexUniqueIdentification");
        }
        // Either missing gateway value deletes the row and returns the negated count, so callers
        // can tell a delete from an update. Serial number 0 with one matching row gives -1.
        if (meterDataPointSelvomexUniqueIdentification.gatewayManufacturer == null || meterDataPointSelvomexUniqueIdentification.gatewaySerialNumber == 0 ) {
            return delete(meterDataPointSelvomexUniqueIdentification) * -1;
        }

        return super.update(meterDataPointSelvomexUniqueIdentification);
    }
}
