/*
 * Persisted sync record that ties an optional location, meter and customer to one measure point
 * under a unique, non-null sync id. The three links are ORMLite foreign fields, so a loaded row
 * carries objects holding only their ids until refreshed. They are also marked for the foreign
 * form of EncryptedField handling.
 */
package com.selvomex.readyapp.db.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.selvomex.readyapp.db.EncryptedField;
import com.selvomex.readyapp.db.SyncRecord;
import com.selvomex.readyapp.db.dao.MeasurePointDaoImpl;

import java.io.Serializable;

@DatabaseTable(tableName = "measure_point", daoClass = MeasurePointDaoImpl.class)
public class MeasurePoint implements SyncRecord, Serializable {

    @DatabaseField(columnName = "_id", generatedId = true)
    public int id;
    
    @DatabaseField(canBeNull = false, columnName="syncid", unique=true)
	public String syncId;
    
    @DatabaseField(columnName="version")
    public long version;
    
    @DatabaseField(columnName="location_id", canBeNull = true, foreign = true)
    @EncryptedField(foreign = true)
    public Location location;

    @DatabaseField(columnName = "meter_id", canBeNull = true, foreign = true)
    @EncryptedField(foreign = true)
    public Meter meter;

    @DatabaseField(columnName = "customer_id", canBeNull = true, foreign = true)
    @EncryptedField(foreign = true)
    public Customer customer;

    /**
     * A single nullable text column rather than a foreign relation, so the database does not check
     * that the ids it holds exist.
     */
    @DatabaseField(columnName = "group_ids", canBeNull = true)
    public String groupSyncIds;

    @Override
    public int getId() {
        return id;
    }

    @Override
    public void setId(int id) {
        this.id = id;
    }

    public String getSyncId() {
        return syncId;
    }
	
    public long getVersion() {
    	return version;
    }

}
