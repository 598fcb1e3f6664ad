package com.selvomex.readyapp.db.dao;

import com.j256.ormlite.dao.Dao;
import com.selvomex.readyapp.db.model.MeterOrderStatus;

/**
 * MeterOrderStatus DAO
 */
public interface MeterOrderStatusDao extends Dao<MeterOrderStatus, Integer> {
}
