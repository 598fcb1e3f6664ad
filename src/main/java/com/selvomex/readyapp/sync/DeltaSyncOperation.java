/*
 * Generic template for pulling one entity type from the server by update sequence number. execute
 * first fetches the server's status, then runs a deletion pass: it gathers every sync id the
 * server still references and removes local entries that are not among them. It then runs a
 * creation pass, which pages in items from initialSeqNo onward and saves them through a
 * SimpleModelUpdater. Subclasses supply the status, reference and item fetches plus the
 * DTO-to-entity conversion, and may override three hooks. The session exists only between
 * createSession and clearSession around each write loop, and getMaxSeqNo reports the highest
 * sequence number whose pass completed.
 */
package com.selvomex.readyapp.sync;

import com.j256.ormlite.dao.Dao;
import com.selvomex.readyapp.mapper.ServerApi;
import com.selvomex.readyapp.mapper.UrlBuilder;
import com.selvomex.readyapp.db.SyncRecord;
import com.selvomex.readyapp.db.PersistenceManager;
import com.selvomex.readyapp.db.convert.EncryptingDao;
import com.selvomex.readyapp.db.convert.StringCipher;
import com.selvomex.readyapp.db.sync.EntityMapEntry;
import com.selvomex.readyapp.db.sync.ExistingObjectsMap;
import com.selvomex.readyapp.db.sync.SimpleModelUpdater;
import com.selvomex.readyapp.db.sync.UnknownIdException;
import com.selvomex.readyapp.db.sync.ModelUpdater.UpdateResult;
import com.selvomex.readyapp.error.ApiStatusException;
import com.selvomex.readyapp.error.DataException;
import com.selvomex.readyapp.server.dto.DeltaSyncReferencesData;
import com.selvomex.readyapp.server.dto.DeltaSyncResult;
import com.selvomex.readyapp.server.dto.DeltaSyncStatusData;
import com.selvomex.readyapp.server.dto.SyncDataBase;
import com.selvomex.readyapp.sync.SyncSession.ProgressTracker;
import com.selvomex.readyapp.sync.SyncSession.SyncTask;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;

public abstract class DeltaSyncOperation<T extends SyncRecord,
        D extends SyncDataBase,
        R extends DeltaSyncResult<D>> implements SyncOperation {

    /**
     * Non-null only between createSession and clearSession; both write loops depend on it being
     * set.
     */
    private SimpleModelUpdater<T> session;

    private long initialSeqNo;
    /**
     * Starts equal to initialSeqNo and can only be raised, via updateMaxSeqNo.
     */
    private long maxSeqNo;

    private final Class<T> modelClass;

    protected final SyncTask syncRequest;
    private final PersistenceManager persistence;
    protected final ServerApi syncClient;

    protected final Dao<T, Integer> dao;
    protected final StringCipher crypto;
    /**
     * Local entries known before the sync. The deletion pass iterates it, and each session writes
     * through it.
     */
    protected final ExistingObjectsMap<T> existingItems;

    protected DeltaSyncOperation(SyncTask syncRequest,
            PersistenceManager persistence, ServerApi syncClient, Class<T> modelClass,
            StringCipher crypto, ExistingObjectsMap<T> existingItems,
            long initialSeqNo) throws SQLException {

        this.syncRequest = Objects.requireNonNull(syncRequest, "SyncRequest must not be null");
        this.persistence = Objects.requireNonNull(persistence, "PersistenceManager must not be null");
        this.syncClient = Objects.requireNonNull(syncClient, "SyncClient must not be null");
        this.modelClass = Objects.requireNonNull(modelClass, "ModelClass must not null");
        this.crypto = Objects.requireNonNull(crypto, "Crypto must not be null");
        this.existingItems = Objects.requireNonNull(existingItems, "existingItems must not be null");

        // The DAO is resolved here, which is why constructing an operation can throw SQLException.
        this.dao = this.persistence.getTypedDao(this.modelClass);
        this.initialSeqNo = initialSeqNo;
        this.maxSeqNo = initialSeqNo;
    }

    protected abstract DeltaSyncReferencesData fetchReferences(long seqNo, int max);
    protected abstract DeltaSyncStatusData fetchStatus();

    protected abstract R fetchItems(long seqNo, int max);
    protected abstract T toEntity(D data);

    /**
     * Called after each save with the updater's result. The default does nothing.
     */
    protected void onItemSynced(D item, T entity, UpdateResult result) throws UnknownIdException, SQLException {
    }

    /**
     * Called on each converted entity before it is saved, so an override can adjust it first.
     */
    protected void onEntityCreated(T newEntity) throws SQLException {
    }

    /**
     * Called before each entry is removed from the session.
     */
    protected void onEntityDeleted(EntityMapEntry entry) {
    }

    /**
     * Keeps the larger value, for example maxSeqNo 40 and newSeqNo 35 leaves 40.
     */
    private void updateMaxSeqNo(long newSeqNo) {
        long updated = maxSeqNo;
        if (newSeqNo > maxSeqNo) {
            updated = newSeqNo;
        }
        maxSeqNo = updated;
    }

    /**
     * Cancellation surfaces as a DataException. It aborts whichever loop is running, and
     * clearSession is then not reached.
     */
    private void checkCancelled() throws DataException {
        if (syncRequest.isCancelled()) {
            throw new DataException();
        }
    }

    private void syncCreatedItems() throws UnknownIdException,
            ApiStatusException, DataException, SQLException {

        // Every page is collected here before anything is saved, so a failed or cancelled fetch
        // writes nothing.
        List<D> unprocessedItems = new ArrayList<>();
        int count;
        long lastSeqNo = initialSeqNo;

        // Page through the server until a page comes back smaller than the page size
        do {
            R dataItems = fetchItems(lastSeqNo, 5000);

            if (dataItems.getItems() == null)
                throw new ApiStatusException("Error getting items");

            count = dataItems.getItems().size();

            unprocessedItems.addAll(dataItems.getItems());
            // The page's highest update sequence number becomes the cursor for the next request.
            lastSeqNo = dataItems.getMaxUpdateSeqNo();

            checkCancelled();

        } while (count == 5000);

        ProgressTracker progressBuilder = syncRequest.getProgress();
        progressBuilder.setCurrentValue(70);
        syncRequest.setProgress(progressBuilder);

        float progressValue;
        // Spreads 30 points across the items, from 70 to 100. With 60 items the step is 0.5, so
        // progress reads 70 after the first item and 100 after the last.
        float progressStep = 30.0F / unprocessedItems.size();

        progressValue = 0;

        createSession();

        for (D item : unprocessedItems) {

            progressValue += progressStep;
            progressBuilder = syncRequest.getProgress();
            progressBuilder.setCurrentValue((int) progressValue + 70);
            syncRequest.setProgress(progressBuilder);

            T entity = toEntity(item);
            // onEntityCreated runs before the save and onItemSynced runs after it with the save
            // result.
            onEntityCreated(entity);

            UpdateResult result = session.save(entity);
            onItemSynced(item, entity, result);

            checkCancelled();
        }

        clearSession();
    }

    private void syncDeletedItems() throws ApiStatusException,
            DataException, SQLException {

        HashSet<String> guidReferences = new HashSet<>();
        DeltaSyncReferencesData referencesData;
        // Unlike the creation pass, references are always read from 0, because finding deleted
        // items needs the server's complete reference set.
        long lastSeqNo = 0;
        int count;

        do {
            referencesData = fetchReferences(lastSeqNo, 5000);

            if (referencesData == null)
                throw new ApiStatusException("Error getting items");

            lastSeqNo = referencesData.maxUpdateSeqNo;
            count = referencesData.uriList.size();

            // Only the last URI segment is kept; it is compared against entry.syncId.
            for (String url : referencesData.uriList)
                guidReferences.add(UrlBuilder.lastSegment(url));

            checkCancelled();

        } while (count == 5000);

        ProgressTracker progressBuilder = syncRequest.getProgress();
        progressBuilder.setCurrentValue(20);
        syncRequest.setProgress(progressBuilder);

        // Local entries the server no longer references are removed
        List<EntityMapEntry> toRemove = new ArrayList<>();
        // Spreads 10 points, from 20 to 30, over the scan of existing entries.
        float progressStep = 10.0F / existingItems.size();
        float progressValue = 0;

        for (EntityMapEntry entry : existingItems.values()) {

            progressValue += progressStep;
            progressBuilder = syncRequest.getProgress();
            progressBuilder.setCurrentValue((int) progressValue + 20);
            syncRequest.setProgress(progressBuilder);

            // Any local entry whose syncId the server no longer lists is marked for removal.
            if (!guidReferences.contains(entry.syncId))
                toRemove.add(entry);
        }

        progressBuilder = syncRequest.getProgress();
        progressBuilder.setCurrentValue(30);
        syncRequest.setProgress(progressBuilder);

        // A session is opened only when there is something to remove.
        if (toRemove.size() > 0) {

            progressValue = 0;
            // Spreads 20 points, from 30 to 50, over the removals.
            progressStep = 20.0F / toRemove.size();
            createSession();

            for (EntityMapEntry entry : toRemove) {

                progressValue += progressStep;
                progressBuilder = syncRequest.getProgress();
                progressBuilder.setCurrentValue((int) progressValue + 30);
                syncRequest.setProgress(progressBuilder);

                onEntityDeleted(entry);
                session.removeEntry(entry);

                checkCancelled();
            }

            clearSession();
        }
    }

    @Override
    public final void execute() throws UnknownIdException,
            ApiStatusException, DataException, SQLException {

        checkCancelled();

        ProgressTracker progressBuilder = syncRequest.getProgress();
        progressBuilder.setCurrentValue(0);
        syncRequest.setProgress(progressBuilder);

        DeltaSyncStatusData statusData = fetchStatus();

        progressBuilder = syncRequest.getProgress();
        progressBuilder.setCurrentValue(10);
        syncRequest.setProgress(progressBuilder);

        // The deletion pass runs on a first sync (initialSeqNo 0) or when the server's delete
        // sequence differs from the starting point. For example, with initialSeqNo 50 and
        // maxDeleteUpdateSeqId 50 it is skipped.
        if (statusData.maxDeleteUpdateSeqId != initialSeqNo || initialSeqNo == 0) {
            syncDeletedItems();
            // Reached only if the pass completed, so a thrown error leaves maxSeqNo unchanged.
            updateMaxSeqNo(statusData.maxDeleteUpdateSeqId);
        }

        progressBuilder = syncRequest.getProgress();
        progressBuilder.setCurrentValue(50);
        syncRequest.setProgress(progressBuilder);

        // The creation pass runs only when the server's create sequence differs from the starting
        // point. With initialSeqNo 0 and a server value of 0 it is skipped.
        if (statusData.maxCreateUpdateSeqNo != initialSeqNo) {
            syncCreatedItems();
            updateMaxSeqNo(statusData.maxCreateUpdateSeqNo);
        }

        progressBuilder = syncRequest.getProgress();
        progressBuilder.setCurrentValue(100);
        syncRequest.setProgress(progressBuilder);
    }

    /**
     * Builds a fresh updater that writes through an EncryptingDao, which wraps the DAO with the
     * cipher, and shares existingItems.
     */
    protected void createSession() {
        EncryptingDao<T, Integer> encryptingDao = new EncryptingDao<T, Integer>(dao, crypto);
        session = new SimpleModelUpdater<T>(existingItems, encryptingDao);
    }

    /**
     * Ends the updater and drops it. Any later use of session before the next createSession would
     * throw NullPointerException.
     */
    protected void clearSession() throws SQLException {
        session.end();
        session = null;
    }

    /**
     * Returns initialSeqNo, or a higher status sequence number from a pass that completed. The
     * caller can pass this in as the starting point of the next run.
     */
    public long getMaxSeqNo() {
        return maxSeqNo;
    }
}
