/*
 * DAO contract for OrderMeterRelation entities with Integer ids, adding no methods.
 */
package com.selvomex.readyapp.db.dao;

import com.j256.ormlite.dao.Dao;
import com.selvomex.readyapp.db.model.OrderMeterRelation;

public interface OrderMeterRelationDao extends Dao<OrderMeterRelation, Integer>
{
}
