package com.selvomex.readyapp.db.dao;

import com.j256.ormlite.dao.Dao;
import com.selvomex.readyapp.db.model.OrderCommandOption;

/**
 * OrderCommandOption DAO
 */
public interface OrderCommandOptionDao extends Dao<OrderCommandOption, Integer> {
}
