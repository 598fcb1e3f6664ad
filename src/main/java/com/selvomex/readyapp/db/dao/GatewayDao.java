/*
 * ORMLite DAO contract for Gateway rows keyed by Integer id.
 */
package com.selvomex.readyapp.db.dao;

import com.j256.ormlite.dao.Dao;
import com.selvomex.readyapp.db.model.Gateway;

public interface GatewayDao extends Dao<Gateway, Integer> {
}
