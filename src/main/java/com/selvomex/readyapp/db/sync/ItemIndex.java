/*
 * Indexes every row of a relation table by its group id and by the sync id of the item the row
 * links to, so a remote item can be matched to an existing row. The constructor reads all rows,
 * resolves each linked item's local id to its sync id through the existing-objects map, and
 * registers the row; subclasses supply the group and linked-item ids.
 */
package com.selvomex.readyapp.db.sync;

import com.j256.ormlite.dao.Dao;
import com.selvomex.readyapp.db.Identifiable;
import com.selvomex.readyapp.db.SyncRecord;

import lombok.SneakyThrows;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 *
 * @param <R> a object mapping from the remote model to the local model
 * @param <T> the type of the remote model
 */
public abstract class ItemIndex<R extends Identifiable, T extends SyncRecord> {

    /** lookup item id by sync id and group id */
    private final HashMap<Integer, HashMap<String, Integer>> idsByGroupAndKey;
    /** lookup group id by item id */
    private final HashMap<Integer, Integer> groupIdById;
    private final LinkedHashSet<Integer> ids;

    @SneakyThrows
    protected ItemIndex(Dao<R, ?> dao, ExistingObjectsMap<T> existingObjects) {
        idsByGroupAndKey = new HashMap<Integer, HashMap<String, Integer>>(existingObjects.size());
        groupIdById = new HashMap<Integer, Integer>(existingObjects.size());
        final List<R> records = dao.queryBuilder().query();

        this.ids = new LinkedHashSet<Integer>(records.size());
        indexRecords(records, existingObjects);
    }

    @SneakyThrows
    protected void indexRecords(List<R> records, ExistingObjectsMap<T> existingObjects) {

        HashMap<Integer, String> existingById = new HashMap<Integer, String>();

        for (EntityMapEntry entry : existingObjects.values()) {
            existingById.put(entry.localId, entry.syncId);
        }

        for (R record : records) {

            // Both ids come from the subclass; the local id is that of the linked item, not of
            // this row.
            final int itemId = getLocalId(record);
            final int questionId = getGroupId(record);

            String syncId = existingById.get(itemId);
            // A row that links to an item missing from the existing-objects map aborts the whole
            // index; SneakyThrows lets this checked exception pass without being declared.
            if (syncId == null) {
                throw new UnknownIdException(itemId);
            }
            register(questionId, syncId, record.getId());
        }

    }

    public Set<Integer> getIds() {
        return Collections.unmodifiableSet(ids);
    }

    /**
     * For example register(2, "abc", 7) makes lookup(2, "abc") return 7 and getGroupIdById map 7
     * to 2. Registering the same group and sync id again replaces the mapped id but leaves the old
     * id in the id set.
     */
    public void register(int groupId, String syncId, int itemId) {
        HashMap<String, Integer> itemsById = idsByGroupAndKey.get(groupId);
        if (itemsById == null) {
            itemsById = new HashMap<String, Integer>();
            idsByGroupAndKey.put(groupId, itemsById);
        }

        itemsById.put(syncId, itemId);
        this.ids.add(itemId);
        groupIdById.put(itemId, groupId);
    }

    public Integer lookup(int groupId, String syncId) {
        HashMap<String, Integer> mappings = idsByGroupAndKey.get(groupId);
        if (mappings != null) {
            return mappings.get(syncId);
        } else {
            return null;
        }
    }

    /**
     * Returns the internal map itself, so changes made by callers change this index.
     */
    public HashMap<Integer, Integer> getGroupIdById() {
        return groupIdById;
    }

    protected abstract int getGroupId(R record);

    protected abstract int getLocalId(R record);
}
