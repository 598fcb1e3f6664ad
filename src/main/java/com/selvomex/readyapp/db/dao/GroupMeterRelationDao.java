/*
 * ORMLite DAO contract for GroupMeterRelation rows keyed by Integer id.
 */
package com.selvomex.readyapp.db.dao;

import com.j256.ormlite.dao.Dao;
import com.selvomex.readyapp.db.model.GroupMeterRelation;

public interface GroupMeterRelationDao extends Dao<GroupMeterRelation, Integer> {
}
