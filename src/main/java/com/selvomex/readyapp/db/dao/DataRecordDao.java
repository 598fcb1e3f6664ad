/*
 * ORMLite DAO contract for DataRecordDb rows keyed by Integer id.
 */
package com.selvomex.readyapp.db.dao;

import com.j256.ormlite.dao.Dao;
import com.selvomex.readyapp.db.model.DataRecordDb;

public interface DataRecordDao extends Dao<DataRecordDb, Integer> {
}
