/*
 * Applies server delta batches of measure points locally and keeps the meters, customers,
 * locations and meter-group links that come with each measure point in step. The base delta class
 * drives the work. createSession builds per-session updaters and starts a timer. fetchItems and
 * fetchReferences pull batches by sequence number, and toEntity converts each DTO.
 * onEntityCreated, onItemSynced and onEntityDeleted then adjust the shared object maps.
 * clearSession ends every updater and logs the elapsed time. The updaters exist only between
 * createSession and clearSession, so the callbacks that use them need a live session.
 */
package com.selvomex.readyapp.sync;

import com.google.common.base.Stopwatch;
import app.util.AppLog;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.selvomex.readyapp.db.PersistenceManager;
import com.selvomex.readyapp.db.RecordDao;
import com.selvomex.readyapp.db.convert.EncryptingDao;
import com.selvomex.readyapp.db.convert.StringCipher;
import com.selvomex.readyapp.db.model.Customer;
import com.selvomex.readyapp.db.model.Group;
import com.selvomex.readyapp.db.model.GroupMeterRelation;
import com.selvomex.readyapp.db.model.Location;
import com.selvomex.readyapp.db.model.MeasurePoint;
import com.selvomex.readyapp.db.model.Meter;
import com.selvomex.readyapp.db.sync.EntityMapEntry;
import com.selvomex.readyapp.db.sync.ExistingObjectsMap;
import com.selvomex.readyapp.db.sync.ItemIndex;
import com.selvomex.readyapp.db.sync.MultipleOneToManyModelUpdater;
import com.selvomex.readyapp.db.sync.SimpleModelUpdater;
import com.selvomex.readyapp.db.sync.UnknownIdException;
import com.selvomex.readyapp.db.sync.ModelUpdater.UpdateResult;
import com.selvomex.readyapp.mapper.DataMapper;
import com.selvomex.readyapp.mapper.ServerApi;
import com.selvomex.readyapp.server.dto.DeltaSyncReferencesData;
import com.selvomex.readyapp.server.dto.DeltaSyncStatusData;
import com.selvomex.readyapp.server.dto.MeasurePointData;
import com.selvomex.readyapp.server.dto.MeasurePointsData;

import java.sql.SQLException;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class MeasurePointSync
    extends DeltaSyncOperation<MeasurePoint, MeasurePointData, MeasurePointsData> {

    /**
     * Raw relation DAO, used for bulk deletes of relation rows and for the relation index. New
     * relation rows are written through the encrypting wrapper groupMeterIndex instead.
     */
    private final Dao<GroupMeterRelation, Integer> groupMeterRelationDao;

    /**
     * Passed unchanged, together with syncKey, on every fetchItems and fetchReferences call.
     */
    private final String syncToken;
    private final String syncKey;

    private final ExistingObjectsMap<Group> groupStore;

    /**
     * Session-scoped meter updater. It is null before createSession and after clearSession, so any
     * callback that uses it outside a session fails with a NullPointerException.
     */
    private SimpleModelUpdater<Meter> meterCache;

    private SimpleModelUpdater<Customer> customerCache;

    private SimpleModelUpdater<Location> locationCache;

    /**
     * Built in createSession and ended in clearSession, like the three updaters above.
     */
    private MeterGroupSync groupMembership;
    private final Dao<Meter, Integer> meterDao;
    private final Dao<Customer, Integer> customerDao;
    private final Dao<Location, Integer> locationDao;
    private final RecordDao<GroupMeterRelation, Integer> groupMeterIndex;
    private final ExistingObjectsMap<Customer> customerStore;
    private final ExistingObjectsMap<Location> locationStore;
    private final ExistingObjectsMap<Meter> meterStore;
    /**
     * Stock meters keyed by meter syncId. An entry is dropped here when a measure point arrives
     * with a meter that has the same syncId.
     */
    private final ExistingObjectsMap<Meter> stockMeterStore;
    /**
     * Keyed by measure point syncId, not by meter syncId. Each value records the id, syncId and
     * version of the meter currently attached to that measure point.
     */
    private final ExistingObjectsMap<Meter> meterSyncIndex;
    private final Stopwatch stopwatch;

    public MeasurePointSync(
        SyncSession.SyncTask syncRequest,
        PersistenceManager persistenceManager,
        ServerApi client,
        StringCipher crypto,

        ExistingObjectsMap<MeasurePoint> measurePointStore,
        ExistingObjectsMap<Group> groupStore,
        ExistingObjectsMap<Customer> customerStore,
        ExistingObjectsMap<Location> locationStore,
        ExistingObjectsMap<Meter> meterStore,
        ExistingObjectsMap<Meter> stockMeterStore,
        ExistingObjectsMap<Meter> meterSyncIndex,


        long syncSequenceNumber,
        String syncKey,
        String syncToken
    ) throws SQLException {
        // The base class receives the measure point map and the sequence number to resume from.
        // The crypto field used below is set by the base class.
        super(syncRequest, persistenceManager, client, MeasurePoint.class,
            crypto,
            measurePointStore,
            syncSequenceNumber);

        this.syncKey = syncKey;
        this.syncToken = syncToken;

        this.groupStore = groupStore;
        groupMeterRelationDao = persistenceManager.getTypedDao(GroupMeterRelation.class);
        meterDao = persistenceManager.getTypedDao(Meter.class);
        customerDao = persistenceManager.getTypedDao(Customer.class);
        locationDao = persistenceManager.getTypedDao(Location.class);
        // Relation rows written by the group updater pass through this wrapper and are encrypted
        // with the crypto set by the base constructor.
        groupMeterIndex = new EncryptingDao<>(groupMeterRelationDao, this.crypto);

        this.customerStore = customerStore;
        this.locationStore = locationStore;

        this.meterStore = meterStore;
        this.stockMeterStore = stockMeterStore;
        this.meterSyncIndex = meterSyncIndex;

        // Created unstarted. createSession resets and starts it, and clearSession stops it.
        stopwatch = Stopwatch.createUnstarted();
    }

    /**
     * Indexes relation rows by meter id (the local id) and by group id, and resolves groups
     * through groupStore.
     */
    private static class GroupMeterRelationStore extends ItemIndex<GroupMeterRelation, Group> {
        protected GroupMeterRelationStore(Dao<GroupMeterRelation, ?> dao, ExistingObjectsMap<Group> groupStore) {
            super(dao, groupStore);
        }

        @Override protected int getLocalId(GroupMeterRelation o) {
            return o.meter.id;
        }
        @Override protected int getGroupId(GroupMeterRelation o) {
            return o.group.id;
        }
    }

    private static class MeterGroupSync extends MultipleOneToManyModelUpdater<Meter, GroupMeterRelation, Group> {

        public MeterGroupSync(
            ItemIndex<GroupMeterRelation, Group> index,
            ExistingObjectsMap<Group> groupStore,
            RecordDao<GroupMeterRelation, Integer> dao
        ) {
            super(index, groupStore, dao);
        }

        /**
         * Only the ids are set on the stub Meter and Group, because the relation row's foreign
         * columns store just those ids. For example, meterId 7 and groupId 3 give a row linking
         * meter 7 to group 3.
         */
        @Override
        protected GroupMeterRelation createRecord(int meterId, int groupId) {
            GroupMeterRelation record = new GroupMeterRelation();
            record.meter = new Meter();
            record.meter.id = meterId;
            record.group = new Group();
            record.group.id = groupId;
            return record;
        }
    }

    /**
     * Fetch a batch of measure points from the server.
     */
    @Override protected MeasurePointsData fetchItems(long seqNo, int limit) {
        // Each batch request carries the task, the key and token given to the constructor, the
        // sequence number to continue from and the batch size limit.
        return syncClient.fetchMeasurePoints(
            this.syncRequest,
            syncKey,
            syncToken,
            seqNo,
            limit
        );
    }

    @Override protected DeltaSyncReferencesData fetchReferences(long seqNo, int limit) {
        return syncClient.fetchReferencesDeltaByKey(
            this.syncRequest,
            syncKey,
            syncToken,
            seqNo,
            limit
        );
    }

    @Override protected void createSession() {
        // Checked exceptions from the session setup are rethrown unchecked
        try {
            // The base session must exist before the updaters are built. reset is needed because
            // Guava's Stopwatch.start throws if the watch is already running, and it also discards
            // time left over from an earlier session.
            super.createSession();
            stopwatch.reset();
            stopwatch.start();

            // Each updater pairs a shared object map with an encrypting writer, so every row it
            // saves is encrypted with the session crypto.
            EncryptingDao<Meter, Integer> meterWriter = new EncryptingDao<>(meterDao, crypto);
            meterCache = new SimpleModelUpdater<>(meterStore, meterWriter);

            EncryptingDao<Customer, Integer> customerWriter = new EncryptingDao<>(customerDao, crypto);
            customerCache = new SimpleModelUpdater<>(customerStore, customerWriter);

            EncryptingDao<Location, Integer> locationWriter = new EncryptingDao<>(locationDao, crypto);
            locationCache = new SimpleModelUpdater<>(locationStore, locationWriter);

            // Group membership is indexed from the raw relation DAO but written through the
            // encrypting groupMeterIndex.
            groupMembership = new MeterGroupSync(new GroupMeterRelationStore(groupMeterRelationDao, groupStore), groupStore, groupMeterIndex);
        } catch (Throwable throwable) {
            // sneakyThrow rethrows the original throwable unchanged, whether checked or not, so
            // callers see the real cause rather than a wrapper.
            throw sneakyThrow(throwable);
        }
    }

    @Override protected void clearSession() throws SQLException {
        super.clearSession();
        // The timer stops after the base cleanup, so the logged milliseconds include that cleanup.
        stopwatch.stop();

        AppLog.logInfo(
            "MeasurePointSyncOperation",
            String.format(Locale.getDefault(), "Time for measure point sync: %d", stopwatch.elapsed(TimeUnit.MILLISECONDS))
        );

        // end is called on each updater before its field is cleared. A second clearSession without
        // a new createSession would therefore dereference a null updater.
        meterCache.end();
        meterCache = null;

        customerCache.end();
        customerCache = null;

        locationCache.end();
        locationCache = null;

        groupMembership.end();
        groupMembership = null;
    }

    @Override protected DeltaSyncStatusData fetchStatus() {
        return syncClient.fetchMeasurePointsSyncStatus(this.syncRequest);
    }

    @Override
    protected MeasurePoint toEntity(MeasurePointData item) {
        return DataMapper.toMeasurePoint(item);
    }

    @Override protected void onEntityCreated(MeasurePoint convertedItem) throws SQLException {

        // A measure point without a meter leaves meters, customers, locations and stock meters
        // untouched.
        if (convertedItem.meter != null) {

            String syncId = convertedItem.meter.getSyncId();

            // If this is a downloaded stock meter (stock meters also maintain a syncId),
            // then remove it in favor of the one that came down along with the measure
            // point.
            EntityMapEntry existing = stockMeterStore.get(syncId);
            if (existing != null) {
                AppLog.logInfo("MeasurePointSyncOperation", "Deleting stock meter: " + syncId);
                meterCache.removeEntry(existing);
                stockMeterStore.remove(syncId);
            }

            // Location and customer are saved before the meter so their ids exist when the meter
            // is linked to them.
            if (convertedItem.location != null) {
                locationCache.save(convertedItem.location);
            }

            if (convertedItem.customer != null) {
                customerCache.save(convertedItem.customer);
            }

            if (convertedItem.location != null) {
                // The meter stores the location id as text, so a location with id 42 gives
                // locationId "42".
                convertedItem.meter.locationId = String.valueOf(convertedItem.location.id);
            }
            if (convertedItem.customer != null) {
                convertedItem.meter.customer = convertedItem.customer;
            }
            meterCache.save(convertedItem.meter);
            // The entry is built after save, so it records the meter's id, syncId and version as
            // saved.
            meterStore.put(convertedItem.meter.getSyncId(), new EntityMapEntry(convertedItem.meter.getId(), convertedItem.meter.getSyncId(), convertedItem.meter.getVersion()));

        }
    }

    @Override protected void onEntityDeleted(
        EntityMapEntry deletedEntity
    ) {
        // Remove from meter store
        EntityMapEntry existingMeter = meterSyncIndex.get(deletedEntity.syncId);
        // Nothing happens when the deleted measure point had no indexed meter. The lookup uses the
        // measure point syncId, while the removal uses the meter's syncId.
        if (existingMeter != null) {
            meterStore.remove(existingMeter.syncId);
        }
    }

    @Override protected void onItemSynced(
        MeasurePointData rawItem,
        MeasurePoint syncedItem,
        UpdateResult updateResult
    ) throws UnknownIdException, SQLException {

        // On DELETED, the meter's group relations and its meterStore entry are removed. SKIPPED
        // returns before the base handler and the group update run. Any other result refreshes the
        // meter index, calls the base handler and then syncs groups.
        if (updateResult.equals(UpdateResult.DELETED)) {
                // Remove from meter store
                EntityMapEntry existingMeter = meterSyncIndex.get(syncedItem.getSyncId());
                if (existingMeter != null) {
                    // Deletes every relation row whose meter_id equals the meter's local id; the
                    // statement is built with the delete builder and run as raw SQL.
                    DeleteBuilder<GroupMeterRelation, Integer> stmt = groupMeterRelationDao.deleteBuilder();
                    stmt.where().eq("meter_id", existingMeter.localId);
                    groupMeterRelationDao.executeRawNoArgs(stmt.prepare().getStatement());

                    meterStore.remove(existingMeter.syncId);
                }
        } else if (updateResult.equals(UpdateResult.SKIPPED)) {
            return;
        } else {
            if (syncedItem.meter != null) {
                EntityMapEntry existingMeter = meterSyncIndex.get(syncedItem.getSyncId());
                if (existingMeter != null) {
                    // Acts only when the measure point now carries a meter whose syncId differs
                    // from the indexed one. If the meter is the same, the index is left as it is.
                    if (existingMeter.syncId.compareTo(syncedItem.meter.getSyncId()) != 0) {

                        // Check for existing meter with same id on current measure point
                        DeleteBuilder<GroupMeterRelation, Integer> stmt;
                        // Counts meter rows that still link this measure point to the old meter's
                        // syncId, and the old meter is removed only if there is one. For example,
                        // point P was indexed with meter A and now arrives with meter B; if a
                        // meter row with measure_point P and syncid A exists, A is deleted along
                        // with its group relations.
                        long existingMeterOnCurrentMeasurePoint = meterDao.queryBuilder().where().eq("measure_point", syncedItem.getSyncId()).and().eq("syncid", existingMeter.syncId).countOf();

                        AppLog.logVerbose("MeasurePointSyncOperation", "existingMeterOnCurrentMeasurePoint=" + existingMeterOnCurrentMeasurePoint);

                        if (existingMeterOnCurrentMeasurePoint > 0) {
                            AppLog.logVerbose("MeasurePointSyncOperation", "Deleting meter " + existingMeter.syncId);
                            meterCache.removeEntry(existingMeter);

                            // Clean up group relations
                            stmt = groupMeterRelationDao.deleteBuilder();
                            stmt.where().eq("meter_id", existingMeter.localId);
                            groupMeterRelationDao.executeRawNoArgs(stmt.prepare().getStatement());

                            meterSyncIndex.remove(existingMeter);
                            meterStore.remove(existingMeter.syncId);
                        }

                        // Cleanup done, add new meter
                        meterSyncIndex.remove(syncedItem.getSyncId());
                        meterSyncIndex.put(syncedItem.getSyncId(), new EntityMapEntry(syncedItem.meter.getId(), syncedItem.meter.getSyncId(), syncedItem.meter.getVersion()));
                    }
                } else {
                    // This is the first meter seen for this measure point, so it is indexed
                    // directly.
                    meterSyncIndex.put(syncedItem.getSyncId(), new EntityMapEntry(syncedItem.meter.getId(), syncedItem.meter.getSyncId(), syncedItem.meter.getVersion()));
                }
            }
            // Runs after the meter index is updated and before the group update.
            super.onItemSynced(rawItem, syncedItem, updateResult);

            // A null group list leaves existing memberships unchanged. A non-null list, even an
            // empty one, is handed to updateAll.
            if (rawItem.groupSyncIds != null) {
                groupMembership.updateAll(syncedItem.meter, rawItem.groupSyncIds);
            }
        }
    }

    /**
     * The unchecked cast to T is erased at runtime, so the throwable propagates as it is. The
     * declared RuntimeException return lets callers write throw sneakyThrow(...), so the compiler
     * sees that the path ends there.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
