/*
 * DAO contract for OrderExecution entities with Integer ids, adding no methods.
 */
package com.selvomex.readyapp.db.dao;

import com.j256.ormlite.dao.Dao;
import com.selvomex.readyapp.db.model.OrderExecution;

public interface OrderExecutionDao extends Dao<OrderExecution, Integer>
{

}
