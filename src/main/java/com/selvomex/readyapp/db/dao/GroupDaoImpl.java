/*
 * Deleting a group first removes the GroupMeterRelation rows whose group_id matches, then the
 * group row, so group-meter links do not outlive the group. Both delete paths share this cascade,
 * which uses a relation DAO on the same connection source.
 */
package com.selvomex.readyapp.db.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedDelete;
import com.j256.ormlite.support.ConnectionSource;
import com.selvomex.readyapp.db.model.Group;
import com.selvomex.readyapp.db.model.GroupMeterRelation;

import java.sql.SQLException;

public class GroupDaoImpl extends BaseDaoImpl<Group, Integer> implements GroupDao {

    private final GroupMeterRelationDao mGroupMeterRelationDao;

    public GroupDaoImpl(ConnectionSource connectionSource) throws SQLException {
        super(connectionSource, Group.class);
        mGroupMeterRelationDao = DaoManager.createDao(connectionSource, GroupMeterRelation.class);
    }

    /**
     * One prepared DELETE on the relation table; it removes only link rows and leaves the meters
     * themselves alone.
     */
    private void cascadeDelete(int groupId) throws SQLException {
        DeleteBuilder<GroupMeterRelation, Integer> groupMeterRelationDeleteBuilder = mGroupMeterRelationDao.deleteBuilder();
        groupMeterRelationDeleteBuilder.where().eq("group_id", groupId);
        PreparedDelete<GroupMeterRelation> preparedDelete = groupMeterRelationDeleteBuilder.prepare();
        mGroupMeterRelationDao.delete(preparedDelete);
    }

    @Override
    public int delete(Group group) throws SQLException {
        cascadeDelete(group.id);
        // Returns only the group row count; the relation rows deleted above are not included.
        return super.delete(group);
    }

    @Override
    public int deleteById(Integer id) throws SQLException {
        cascadeDelete(id);
        return super.deleteById(id);
    }
}
