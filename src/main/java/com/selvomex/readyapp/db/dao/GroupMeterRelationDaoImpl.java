/*
 * ORMLite DAO for GroupMeterRelation with no overrides, so every query, create and delete comes
 * straight from BaseDaoImpl.
 */
package com.selvomex.readyapp.db.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;
import com.selvomex.readyapp.db.model.GroupMeterRelation;

import java.sql.SQLException;

public class GroupMeterRelationDaoImpl extends BaseDaoImpl<GroupMeterRelation, Integer> implements GroupMeterRelationDao {

    public GroupMeterRelationDaoImpl(ConnectionSource connectionSource) throws SQLException {
        super(connectionSource, GroupMeterRelation.class);
    }
}
