package com.selvomex.readyapp.db.sync;

import app.util.AppLog;
import com.selvomex.readyapp.db.Identifiable;
import com.selvomex.readyapp.db.RecordDao;
import com.selvomex.readyapp.db.SyncRecord;
import com.selvomex.readyapp.mapper.UrlBuilder;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/**
 * Used to update many-to-many relation tables.
 * All items in this abstraction have ids that come from other database tables.
 *
 * @param <F> Item that all entities get linked to
 * @param <R> Name of a relation object when this object is parsed and stored in the DB
 * @param <T> Name of the remote object that this update applies to
 */
public abstract class MultipleOneToManyModelUpdater<F extends SyncRecord, R extends Identifiable, T extends SyncRecord>
        extends ModelUpdater<R> {

    /**
     * Index of the relation rows that existed when this updater was created.
     */
    private final ItemIndex<R, T> itemIndex;

    protected final ExistingObjectsMap<T> existingObjects;

    /**
     * Map from relation ids to the group id they are currently registered under.
     */
    private final HashMap<Integer,Integer> idMapping;

    public MultipleOneToManyModelUpdater(ItemIndex<R, T> itemIndex, ExistingObjectsMap<T> existingObjects, RecordDao<R, Integer> daoWriter) {
        // The ids are copied into a new set, so removing ids during the update leaves the index's
        // own id set unchanged.
        super(daoWriter, new LinkedHashSet<Integer>(itemIndex.getIds()));
        this.existingObjects = existingObjects;
        this.itemIndex = itemIndex;
        // This is the index's live map, not a copy. Entries removed here are also gone from the
        // index.
        this.idMapping = itemIndex.getGroupIdById();
    }

    private void createItem(F parent, String itemId) throws UnknownIdException, SQLException {
        // Only the last URL segment of itemId is used to find the child's local id.
        final EntityMapEntry existingEntry = this.existingObjects.get(UrlBuilder.lastSegment(itemId));

        if (existingEntry == null) {
            AppLog.logVerbose("MultipleOneToManyModelUpdater", "Error finding existing item with id: " + itemId);
            // Nothing is written for an unknown child. Inside updateAll this aborts the remaining
            // ids, and the parent's mappings are not cleared.
            throw new UnknownIdException(itemId);
        }

        R r = createRecord(parent.getId(), existingEntry.localId);
        daoWriter.create(r);
        insertCount++;
    }

    /**
     * Call this once per parent with the complete list of child ids. Relations of parents never
     * passed here are kept by end().
     */
    public void updateAll(F parent, List<String> itemIds) throws UnknownIdException, SQLException {
        for (String entry : itemIds) {
            update(parent, entry);
        }

        // Since all entries for the specified parent has been updated, there is no reason to keep
        // track of the override
        this.removeMappingsFor(parent.getId());
    }

    /**
     * Unlike updateAll, a single update does not clear the parent's remaining mappings.
     */
    public void update(F parent, String itemId) throws UnknownIdException, SQLException {

        if (this.ended) throw new RuntimeException("Must not call update after end");

        // A null result means no relation exists for this parent and child. HashMap.get(null) then
        // yields a null mapping, and the else branch creates the row.
        Integer instanceId = itemIndex.lookup(parent.getId(), UrlBuilder.lastSegment(itemId));
        Integer mappedParentId = this.idMapping.get(instanceId);

        // If we have a mapping for the instance + the mapped parent id is not the same as the
        // current parent id, then we will need to create a duplicate entry.
        if (mappedParentId != null && parent.getId() != mappedParentId) {
            createItem(parent, itemId);
        } else if (instanceId != null) {
            // A matched row is kept: it is removed from the delete set and from the override
            // mapping.
            this.unusedIds.remove(instanceId);
            this.idMapping.remove(instanceId);
        } else {
            createItem(parent, itemId);
        }

        totalCount++;
    }

    /**
     * Create a many-to-many entry
     * @param parentId id of the parent object
     * @param childId id of the child object
     * @return the created entry
     */
    abstract protected R createRecord(int parentId, int childId);

    /**
     * Remove conflict mappings.
     *
     * @param parentId id of the parent object which mappings must be removed.
     */
    private void removeMappingsFor(int parentId) {
        // Any mapping of this parent still present belongs to a child missing from the list.
        // Dropping it lets end() delete that row.
        Iterator<Map.Entry<Integer, Integer>> it = idMapping.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, Integer> entry = it.next();
            if (entry.getValue() == parentId) {
                it.remove();
            }
        }
    }

    @Override
    protected void excludeKnownIds(LinkedHashSet<Integer> unusedIds) {
        super.excludeKnownIds(unusedIds);
        // Rows still mapped belong to parents that were never fully updated, so they are protected
        // from deletion.
        for (Map.Entry<Integer, Integer> entry : idMapping.entrySet()) {
            unusedIds.remove(entry.getKey());
        }
    }

}
