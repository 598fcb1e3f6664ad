/*
 * ORMLite DAO contract for MTUConfiguration rows keyed by Integer id.
 */
package com.selvomex.readyapp.db.dao;

import com.j256.ormlite.dao.Dao;
import com.selvomex.readyapp.db.model.MTUConfiguration;

public interface MTUConfigurationDao extends Dao<MTUConfiguration, Integer> {
}
