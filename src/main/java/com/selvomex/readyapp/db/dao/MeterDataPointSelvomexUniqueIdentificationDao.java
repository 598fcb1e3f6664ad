package com.selvomex.readyapp.db.dao;

import com.j256.ormlite.dao.Dao;
import com.selvomex.readyapp.db.model.MeterDataPointSelvomexUniqueIdentification;

/**
 * MeterDataPointSelvomexUniqueIdentification.
 * DAO
 */
public interface MeterDataPointSelvomexUniqueIdentificationDao extends Dao<MeterDataPointSelvomexUniqueIdentification, Integer> {
}
