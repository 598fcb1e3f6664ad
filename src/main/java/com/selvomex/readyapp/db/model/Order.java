/*
 * Maps a row of the order table, keeping its name, UTC start time, user-cancel flag and sync
 * version. It serves both as Identifiable and as a SyncRecord whose sync id is the orderId field.
 */
package com.selvomex.readyapp.db.model;

import android.provider.BaseColumns;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.selvomex.readyapp.db.Identifiable;
import com.selvomex.readyapp.db.SyncRecord;
import com.selvomex.readyapp.db.dao.OrderDaoImpl;

import java.util.Date;

@DatabaseTable(daoClass = OrderDaoImpl.class, tableName = "order")
public class Order implements Identifiable, SyncRecord {
    @DatabaseField(columnName = BaseColumns._ID, generatedId = true)
    public int id;

    /**
     * Holds the value returned by getSyncId; no unique or not-null constraint is declared on this
     * column.
     */
    @DatabaseField(columnName = "syncid")
    public String orderId;
    
    @DatabaseField(columnName = "name", canBeNull = false)
    public String name;

    @DatabaseField(columnName = "start_time", canBeNull = false, dataType = DataType.DATE_LONG)
    public Date startTimeUtc;

    @DatabaseField(columnName = "is_user_canceled")
    public boolean isUserCanceled;
    
    /**
     * The column allows null, but the field is a primitive long, so an unset version reads as 0.
     */
    @DatabaseField(columnName = "version", canBeNull = true)
    public long version;
    
    // Has this record been created on the app
    @DatabaseField(columnName = "created_on_app")
    public boolean createdOnApp;
    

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
        return orderId;
    }

    @Override
    public long getVersion() {
        return version;
    }
}
