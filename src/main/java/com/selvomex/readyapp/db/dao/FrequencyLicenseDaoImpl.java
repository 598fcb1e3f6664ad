/*
 * ORMLite DAO for FrequencyLicense with no overrides, so every query, create and delete comes
 * straight from BaseDaoImpl.
 */
package com.selvomex.readyapp.db.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;
import com.selvomex.readyapp.db.model.FrequencyLicense;

import java.sql.SQLException;

public class FrequencyLicenseDaoImpl extends BaseDaoImpl<FrequencyLicense, Integer> implements FrequencyLicenseDao {

    public FrequencyLicenseDaoImpl(ConnectionSource connectionSource) throws SQLException {
        super(connectionSource, FrequencyLicense.class);
    }
}
