/*
 * ORMLite DAO contract for Meter rows keyed by Integer ids.
 */
package com.selvomex.readyapp.db.dao;

import com.j256.ormlite.dao.Dao;
import com.selvomex.readyapp.db.model.Meter;

public interface MeterDao extends Dao<Meter, Integer> {
}
