/*
 * ORMLite DAO contract for Location rows keyed by Integer id.
 */
package com.selvomex.readyapp.db.dao;

import com.j256.ormlite.dao.Dao;
import com.selvomex.readyapp.db.model.Location;

public interface LocationDao extends Dao<Location, Integer> {
}
