/*
 * Maps each stored record's sync id to its local id, sync id and version, read from only those
 * three columns of the DAO's table.
 */
package com.selvomex.readyapp.db.sync;

import com.j256.ormlite.dao.Dao;
import com.selvomex.readyapp.db.SyncRecord;

import lombok.SneakyThrows;

import java.util.HashMap;

/**
 * A map from sync ids to other essential data about the objects
 */
public class ExistingObjectsMap<T extends SyncRecord> extends HashMap<String, EntityMapEntry> {

    public ExistingObjectsMap() {
    }

    @SneakyThrows
    public ExistingObjectsMap(Dao<T, ?> dao) {
        super();
        // A later row with the same sync id replaces the earlier entry.
        for (T entry : dao.queryBuilder().selectColumns("_id", "syncid", "version").query()) {
            put(entry.getSyncId(), new EntityMapEntry(entry.getId(), entry.getSyncId(), entry.getVersion()));
        }
    }
}
