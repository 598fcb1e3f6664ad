package com.selvomex.readyapp.db.sync;

import app.util.AppLog;
import com.selvomex.readyapp.db.RecordDao;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.LinkedHashSet;

/**
 * Abstract class to help updating and inserting database records.
 */
public abstract class ModelUpdater<T> {
    /**
     * Ids still in this set when end() runs are deleted. Subclasses remove the ids they touched
     * during the update.
     */
    protected final LinkedHashSet<Integer> unusedIds;
    protected RecordDao<T, Integer> daoWriter;
    protected boolean ended;

    /**
     * These counters only feed the summary logged by end().
     */
    protected int totalCount;
    protected int insertCount;
    protected int updateCount;

    /**
     * @param daoWriter writer used to create, update and delete records
     * @param unusedIds  entries with ids in this set are deleted during {@link #end()}
     */
    protected ModelUpdater(RecordDao<T, Integer> daoWriter, LinkedHashSet<Integer> unusedIds) {
        if (daoWriter == null) throw new NullPointerException("daoWriter must not be null");
        if (unusedIds == null) throw new NullPointerException("unusedIds must not be null");
        this.daoWriter = daoWriter;
        this.unusedIds = unusedIds;
    }

    /**
     * Deletes all entries whose ids are still in {@link #unusedIds} and logs a summary.
     * Must only be called once.
     * @throws SQLException if a delete fails
     */
    public void end() throws SQLException {
        // ended is set before any delete runs. If a delete throws, end() still cannot be retried.
        if (ended) throw new RuntimeException("Must not call end twice");
        ended = true;

        // Delete all entities that has not been affected by this update
        if (!unusedIds.isEmpty()) {
            // Subclasses prune the set before deleting, so the "deletes" count in the log is taken
            // after pruning.
            excludeKnownIds(unusedIds);
            final Iterator<Integer> iterator = unusedIds.iterator();
            while (iterator.hasNext()) {
                // Deletes run in the set's insertion order.
                daoWriter.deleteById(iterator.next());
            }
        }

        if (AppLog.isEnabled()) {
            AppLog.logInfo("ModelUpdater", "Class " + daoWriter.getDataClass() +
                    ", total items: " + totalCount +
                    ", inserts: " + insertCount +
                    ", updates: " + updateCount +
                    ", deletes: " + unusedIds.size()
            );
        }
    }

    /**
     * Determine which item ids to keep in the {@link #unusedIds} set. All other elements will be
     * deleted during {@link #end()}.
     *
     * @param unusedIds collection from which to delete elements to keep
     */
    protected void excludeKnownIds(LinkedHashSet<Integer> unusedIds) {

    }

    /**
     * Possible outcomes from a update() call..
     */
    public enum UpdateResult {
        /** There were changes, so the entry was updated */
        UPDATE,

        /** Entry was created */
        CREATE,

        /** Versions matched, so the entry was not updated */
        NO_UPDATE_VERSIONS_MATCH,

        /** Something else went wrong */
        SKIPPED,

        /** The update call returned a negative row count */
        DELETED
    }

}
