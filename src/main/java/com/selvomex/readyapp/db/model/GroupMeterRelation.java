/*
 * Maps a join row that records which Meter belongs to which Group. Each link has its own generated
 * id.
 */
package com.selvomex.readyapp.db.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.selvomex.readyapp.db.Identifiable;
import com.selvomex.readyapp.db.dao.GroupMeterRelationDaoImpl;

@DatabaseTable(tableName = "group_meter_relation", daoClass = GroupMeterRelationDaoImpl.class)
public class GroupMeterRelation implements Identifiable {

    @DatabaseField(generatedId = true, columnName = "_id")
    public int id;

    /**
     * The group and meter columns form a unique combination, so the same meter can be linked to
     * the same group only once. Both links are required on insert.
     */
    @DatabaseField(foreign = true, columnName = "group_id", uniqueCombo = true, canBeNull = false)
    public Group group;

    @DatabaseField(foreign = true, columnName = "meter_id", uniqueCombo = true, canBeNull = false)
    public Meter meter;

    @Override
    public int getId() {
        return id;
    }

    @Override
    public void setId(int id) {
        this.id = id;
    }
}
