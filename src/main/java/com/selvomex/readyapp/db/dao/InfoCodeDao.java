/*
 * ORMLite DAO contract for InfoCodeDb rows keyed by Integer id.
 */
package com.selvomex.readyapp.db.dao;

import com.j256.ormlite.dao.Dao;
import com.selvomex.readyapp.db.model.InfoCodeDb;

public interface InfoCodeDao extends Dao<InfoCodeDb, Integer> {
}
