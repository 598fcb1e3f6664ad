package com.selvomex.readyapp.db.dao;

import com.j256.ormlite.dao.Dao;
import com.selvomex.readyapp.db.model.MeterExchangeImageRelation;

/**
 * MeterExchangeImageRelation DAO
 */
public interface MeterExchangeImageRelationDao extends Dao<MeterExchangeImageRelation, Integer> {
}
