/*
 * ORMLite DAO contract for MeasurePoint rows keyed by Integer id.
 */
package com.selvomex.readyapp.db.dao;

import com.j256.ormlite.dao.Dao;
import com.selvomex.readyapp.db.model.MeasurePoint;

public interface MeasurePointDao extends Dao<MeasurePoint, Integer> {
}
