package com.selvomex.readyapp.db.dao;

import com.j256.ormlite.dao.Dao;
import com.selvomex.readyapp.db.model.MeterExchange;

/**
 * MeterExchange DAO
 */
public interface MeterExchangeDao extends Dao<MeterExchange, Integer> {
}
