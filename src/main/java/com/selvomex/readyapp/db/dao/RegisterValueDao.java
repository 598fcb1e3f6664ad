/*
 * DAO contract for RegisterValue entities with Integer ids, adding no methods.
 */
package com.selvomex.readyapp.db.dao;

import com.j256.ormlite.dao.Dao;
import com.selvomex.readyapp.db.model.RegisterValue;

public interface RegisterValueDao extends Dao<RegisterValue, Integer>
{

}
