package com.selvomex.readyapp.db.dao;

import com.j256.ormlite.dao.Dao;
import com.selvomex.readyapp.db.model.OrderCommandStatus;

/**
 * OrderCommandStatus DAO
 */
public interface OrderCommandStatusDao extends Dao<OrderCommandStatus, Integer> {
}
