/*
 * ORMLite DAO contract for Location2 rows keyed by Integer id.
 */
package com.selvomex.readyapp.db.dao;

import com.j256.ormlite.dao.Dao;
import com.selvomex.readyapp.db.model.Location2;

public interface Location2Dao extends Dao<Location2, Integer> {
}
