package com.selvomex.readyapp.db.dao;

import com.j256.ormlite.dao.Dao;
import com.selvomex.readyapp.db.model.MeterDataPointSelvomexUniqueIdentificationUpdate;

/**
 * MeterDataPointSelvomexUniqueIdentificationUpdate DAO
 */
public interface MeterDataPointSelvomexUniqueIdentificationUpdateDao
        extends Dao<MeterDataPointSelvomexUniqueIdentificationUpdate, Integer> {
}
