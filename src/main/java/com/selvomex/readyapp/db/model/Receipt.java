/*
 * Maps a receipt file, with its name, bytes and culture, tied to one MeterExchange in the receipt
 * table. It is synced as a SyncRecord by its unique sync id and version.
 */
package com.selvomex.readyapp.db.model;

import lombok.Getter;
import lombok.Setter;
import android.provider.BaseColumns;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.selvomex.readyapp.db.SyncRecord;
import com.selvomex.readyapp.db.dao.ReceiptDaoImpl;

/**
 * Lombok adds getters and setters for every field but skips the ones written out below.
 */
@Getter
@Setter
@DatabaseTable(daoClass = ReceiptDaoImpl.class, tableName = "receipt")
public class Receipt implements SyncRecord {
    @DatabaseField(columnName = BaseColumns._ID, generatedId = true)
    public int id;

    /**
     * Unique on its own and also part of a unique combination with meterExchange.
     */
    @DatabaseField(columnName = "syncid", unique = true, uniqueCombo = true, canBeNull = false)
    public String syncId;
    
    @DatabaseField(columnName = "version", canBeNull = true)
    public long version;
    
    @DatabaseField(canBeNull = true, columnName = "filename")
    public String filename;
    
    /**
     * Stored as raw bytes in a blob column; it may be null.
     */
    @DatabaseField(canBeNull = true, columnName="file_data", dataType=DataType.BYTE_ARRAY)
    public byte[] fileData;
    
    @DatabaseField(canBeNull = true, columnName = "culture")
    public String culture;
    
    @DatabaseField(canBeNull = false, uniqueCombo = true, columnName = "meter_exchange_id", foreign = true)
    public MeterExchange meterExchange;

    @Override
    public int getId() {
        return id;
    }

    @Override
    public String getSyncId() {
        return syncId;
    }

    @Override
    public long getVersion() {
        return version;
    }

    @Override
    public void setId(int newId) {
        id = newId;
    }
}
