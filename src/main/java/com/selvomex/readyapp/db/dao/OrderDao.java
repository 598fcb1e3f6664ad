/*
 * DAO contract for Order entities with Integer ids, adding no methods.
 */
package com.selvomex.readyapp.db.dao;

import com.j256.ormlite.dao.Dao;
import com.selvomex.readyapp.db.model.Order;

public interface OrderDao extends Dao<Order, Integer>
{
}
