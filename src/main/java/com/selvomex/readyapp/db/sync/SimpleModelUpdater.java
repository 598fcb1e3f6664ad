/*
 * Writes incoming records one at a time through save, matching each to a stored row by sync id and
 * then updating, creating or skipping the write. The existing-objects map is shared state: save
 * adds newly created rows to it and removeEntry drops rows from it. The base class's end must come
 * after all saves, because save refuses to run once end has been called.
 */
package com.selvomex.readyapp.db.sync;

import com.selvomex.readyapp.db.RecordDao;
import com.selvomex.readyapp.db.SyncRecord;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;

/**
 * Used to insert or update records that are matched by their sync id.
 * Existing records are only updated when their version differs.
 */
public class SimpleModelUpdater<T extends SyncRecord> extends ModelUpdater<T> {

    private final ExistingObjectsMap<T> existingObjects;

    public SimpleModelUpdater(ExistingObjectsMap<T> existingObjects, RecordDao<T, Integer> daoWriter) {
        super(daoWriter, new LinkedHashSet<Integer>());
        if (existingObjects == null) throw new NullPointerException("existingObjectsMap must not be null");
        this.existingObjects = existingObjects;

    }

    public UpdateResult save(T newObject) throws SQLException {

        if (this.ended) throw new RuntimeException("Must not call update after end");

        final EntityMapEntry existingEntry = existingObjects.get(newObject.getSyncId());
        UpdateResult updateResult;

        if (existingEntry != null) {

            // Marking the matched id as used keeps end from deleting the row, and setting the
            // local id makes update target that row.
            this.unusedIds.remove(existingEntry.localId);
            newObject.setId(existingEntry.localId);

            // For example, a stored version 3 and an incoming version 4 write an update, while
            // equal versions skip the write.
            if (existingEntry.version != newObject.getVersion()) {
                if (daoWriter.update(newObject) < 0) {
                    updateResult = UpdateResult.DELETED;
                } else {
                    updateCount++;
                    updateResult = UpdateResult.UPDATE;
                }
            } else {
                updateResult = UpdateResult.NO_UPDATE_VERSIONS_MATCH;
            }

        } else {
            // Only a positive row count records the new entry, so a later save with the same sync
            // id in this run updates the row instead of inserting a duplicate.
            if (daoWriter.create(newObject) > 0) {
                existingObjects.put(newObject.getSyncId(), new EntityMapEntry(newObject.getId(), newObject.getSyncId(), newObject.getVersion()));
                insertCount++;
                updateResult = UpdateResult.CREATE;
            } else {
                updateResult = UpdateResult.SKIPPED;
            }
        }

        totalCount++;

        return updateResult;
    }

    public void removeEntry(EntityMapEntry existingEntry) throws SQLException {
        daoWriter.deleteById(existingEntry.localId);
        existingObjects.remove(existingEntry.syncId);
    }

    @Override
    protected void excludeKnownIds(LinkedHashSet<Integer> unusedIds) {
        // Drops map entries whose local ids end is about to delete, so the map keeps only rows
        // that survive.
        final Iterator<Map.Entry<String, EntityMapEntry>> iterator = existingObjects.entrySet().iterator();
        while (iterator.hasNext()) {
            final EntityMapEntry value = iterator.next().getValue();
            if (unusedIds.contains(value.localId)) {
                iterator.remove();
            }

        }
    }
}
