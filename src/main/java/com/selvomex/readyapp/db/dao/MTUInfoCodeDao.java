/*
 * ORMLite DAO contract for MTUInfoCode rows keyed by Integer id.
 */
package com.selvomex.readyapp.db.dao;

import com.j256.ormlite.dao.Dao;
import com.selvomex.readyapp.db.model.MTUInfoCode;

public interface MTUInfoCodeDao extends Dao<MTUInfoCode, Integer> {
}
