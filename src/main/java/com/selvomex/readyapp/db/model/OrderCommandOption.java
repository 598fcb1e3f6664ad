/*
 * Maps a row of the order_command_option table, holding a display name, the command type and
 * arguments, presentation arguments, a topic and two optional device filters. The unique sync id
 * and version make it a SyncRecord.
 */
package com.selvomex.readyapp.db.model;

import android.provider.BaseColumns;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.selvomex.readyapp.db.SyncRecord;
import com.selvomex.readyapp.db.dao.OrderCommandOptionDaoImpl;

import java.io.Serializable;

@DatabaseTable(daoClass = OrderCommandOptionDaoImpl.class, tableName = "order_command_option")
public class OrderCommandOption implements SyncRecord, Serializable {
    @DatabaseField(columnName = BaseColumns._ID, generatedId = true)
    public int id;

    @DatabaseField(canBeNull = false, columnName = "name")
    public String name;

    @DatabaseField(canBeNull = false, columnName = "command_type")
    public String commandType;

    @DatabaseField(canBeNull = false, columnName = "command_args")
    public String commandArgs;

    @DatabaseField(canBeNull = false, columnName = "presentation_args")
    public String presentationArgs;

    @DatabaseField(canBeNull = false, columnName = "topic")
    public String topic;

    /**
     * The two filter columns are the only nullable text fields; every other text field must be set
     * before insert.
     */
    @DatabaseField(columnName = "device_type_filter")
    public String deviceTypeFilter;

    @DatabaseField(columnName = "device_inventory_filter")
    public String deviceInventoryFilter;

    /**
     * Unique, so inserting a second option with the same sync id fails.
     */
    @DatabaseField(columnName = "syncid", canBeNull = false, unique = true)
    public String syncId;

    /**
     * A nullable column over a primitive long; it reads 0 when unset.
     */
    @DatabaseField(columnName = "version", canBeNull = true)
    public long version;

    @Override
    public int getId() {
        return id;
    }

    @Override
    public void setId(int newId) {
        id = newId;
    }

    @Override
    public String getSyncId() {
        return syncId;
    }

    @Override
    public long getVersion() {
        return version;
    }
}
