/*
 * ORMLite DAO contract for Infrastructure rows keyed by Integer id.
 */
package com.selvomex.readyapp.db.dao;

import com.j256.ormlite.dao.Dao;
import com.selvomex.readyapp.db.model.Infrastructure;

public interface InfrastructureDao extends Dao<Infrastructure, Integer> {
}
