/*
 * ORMLite DAO contract for Group rows keyed by Integer id.
 */
package com.selvomex.readyapp.db.dao;

import com.j256.ormlite.dao.Dao;
import com.selvomex.readyapp.db.model.Group;

public interface GroupDao extends Dao<Group, Integer> {
}
