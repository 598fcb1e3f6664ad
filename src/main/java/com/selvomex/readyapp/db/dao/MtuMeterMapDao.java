package com.selvomex.readyapp.db.dao;

import com.j256.ormlite.dao.Dao;
import com.selvomex.readyapp.db.model.MtuMeterMap;

/**
 * MtuMeterMap DAO
 */
public interface MtuMeterMapDao extends Dao<MtuMeterMap, Integer> {
}
