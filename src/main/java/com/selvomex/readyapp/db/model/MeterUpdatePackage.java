/*
 * Maps one row of the meter_update_package table through ORMLite annotations, describing an
 * uploaded file by name, type, hash, target count and upload time. The id comes through
 * Identifiable, and getSyncId exposes the unique sync key.
 */
package com.selvomex.readyapp.db.model;

import android.provider.BaseColumns;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.selvomex.readyapp.db.Identifiable;
import com.selvomex.readyapp.db.dao.MeterUpdatePackageDaoImpl;

import java.io.Serializable;
import java.util.Date;

@DatabaseTable(tableName = "meter_update_package", daoClass = MeterUpdatePackageDaoImpl.class)
public class MeterUpdatePackage implements Identifiable, Serializable {
    /**
     * The database assigns this id on insert; until then it stays 0.
     */
    @DatabaseField(columnName = BaseColumns._ID, generatedId = true)
    public int id;

    @DatabaseField(canBeNull = false, columnName = "name")
    public String name;

    @DatabaseField(columnName = "file_name", canBeNull = false)
    public String fileName;

    @DatabaseField(columnName = "file_type", canBeNull = false)
    public String fileType;

    @DatabaseField(columnName = "target_count", canBeNull = false)
    public int targetCount;

    /**
     * Stored as a long count of milliseconds rather than as text.
     */
    @DatabaseField(columnName = "upload_time", canBeNull = false, dataType = DataType.DATE_LONG)
    public Date uploadTime;

    @DatabaseField(columnName = "file_hash", canBeNull = false)
    public String fileHash;

    /**
     * Unique and not null, so a second package with the same sync id is rejected on insert.
     */
    @DatabaseField(columnName = "syncid", unique = true, canBeNull = false)
    public String syncId;

    @Override
    public int getId() {
        return id;
    }
    
    public String getSyncId(){
        return syncId;
    }

    @DatabaseField(columnName = "note", canBeNull = true)
    public String note;

    @Override
    public void setId(int newId) {
        id = newId;
    }
}
