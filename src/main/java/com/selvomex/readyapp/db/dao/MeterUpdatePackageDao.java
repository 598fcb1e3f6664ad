/*
 * ORMLite DAO contract for MeterUpdatePackage rows with Integer keys.
 */
package com.selvomex.readyapp.db.dao;

import com.j256.ormlite.dao.Dao;
import com.selvomex.readyapp.db.model.MeterUpdatePackage;

public interface MeterUpdatePackageDao extends Dao<MeterUpdatePackage, Integer> {
}
