package com.selvomex.readyapp.db.dao;

import com.j256.ormlite.dao.Dao;
import com.selvomex.readyapp.db.model.OrderCommand;

/**
 * OrderCommand DAO
 */
public interface OrderCommandDao extends Dao<OrderCommand, Integer> {
}
