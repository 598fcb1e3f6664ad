/*
 * Synchronises meters by delta sync, with the fetch and mapping hooks pointing at the meter
 * endpoints. It also keeps a second map, meterStore, apart from the one given to the base class.
 * When the base class creates a meter whose sync id is already in meterStore, the old row is
 * deleted first. createSession builds the deleter, so it must run before any onEntityCreated call.
 */
package com.selvomex.readyapp.sync;

import com.j256.ormlite.dao.Dao;
import com.selvomex.readyapp.db.PersistenceManager;
import com.selvomex.readyapp.db.convert.EncryptingDao;
import com.selvomex.readyapp.db.convert.StringCipher;
import com.selvomex.readyapp.db.model.Meter;
import com.selvomex.readyapp.db.sync.EntityMapEntry;
import com.selvomex.readyapp.db.sync.ExistingObjectsMap;
import com.selvomex.readyapp.db.sync.SimpleModelUpdater;
import com.selvomex.readyapp.mapper.DataMapper;
import com.selvomex.readyapp.mapper.ServerApi;
import com.selvomex.readyapp.server.dto.DeltaSyncReferencesData;
import com.selvomex.readyapp.server.dto.DeltaSyncStatusData;
import com.selvomex.readyapp.server.dto.MeterData;
import com.selvomex.readyapp.server.dto.MetersData;

import app.util.AppLog;

import java.sql.SQLException;

public class MeterSyncOperation extends DeltaSyncOperation<Meter, MeterData, MetersData> {

    /**
     * Typed DAO for meters, taken from the persistence manager once in the constructor and wrapped
     * for encryption in createSession.
     */
    private final Dao<Meter, Integer> meterDao;

    /**
     * Sync id to entry map of meters already stored; entries are removed from it as duplicates are
     * deleted.
     */
    private final ExistingObjectsMap<Meter> meterStore;
    /**
     * Only assigned in createSession; it is null until then.
     */
    private SimpleModelUpdater<Meter> meterDeleter;

    /**
     * meterGroupStore goes to the base class, while meterStore is kept here for duplicate removal.
     */
    public MeterSyncOperation(SyncSession.SyncTask currentRequest, PersistenceManager persistenceManager, ServerApi syncRequest, StringCipher crypto, ExistingObjectsMap<Meter> meterGroupStore, ExistingObjectsMap<Meter> meterStore, long initialSeqNum) throws SQLException {
        super(currentRequest, persistenceManager, syncRequest, Meter.class,crypto, meterGroupStore, initialSeqNum);
        this.meterDao = persistenceManager.getTypedDao(Meter.class);

        this.meterStore = meterStore;
    }

    @Override
    protected DeltaSyncReferencesData fetchReferences(long from, int count) {
        return syncClient.fetchMetersReferences(syncRequest, from, count);
    }

    @Override
    protected DeltaSyncStatusData fetchStatus() {
        return syncClient.fetchMetersSyncStatus(syncRequest);
    }

    @Override
    protected Meter toEntity(MeterData serializedMeter) {
        return DataMapper.toMeter(serializedMeter);
    }

    /**
     * When a created meter's sync id matches a stored entry, the old row is removed through
     * meterDeleter and then dropped from meterStore. If the delete throws SQLException, it is
     * logged and swallowed, and the map entry stays because the remove call is skipped.
     */
    @Override
    protected void onEntityCreated(Meter meter) {
        String id = meter.getSyncId();
        EntityMapEntry entry = meterStore.get(id);
        if (entry != null) {
            try {
                AppLog.logInfo("StockMeterSyncOperation", "Deleting existing meter: " + id);
                meterDeleter.removeEntry(entry);
                meterStore.remove(id);
            } catch (SQLException e) {
                AppLog.logErrorWithThrowable("StockMeterSyncOperation", "Could not delete existing meter", e);
            }
        }
    }

    /**
     * Runs the base session setup first, then builds the deleter over an EncryptingDao with the
     * same cipher, so deletes go through the encrypting layer.
     */
    @Override
    protected void createSession() {
        super.createSession();
        EncryptingDao<Meter, Integer> encryptingDao = new EncryptingDao<Meter, Integer>(meterDao, crypto);
        meterDeleter = new SimpleModelUpdater<Meter>(meterStore, encryptingDao);
    }

    @Override
    protected MetersData fetchItems(long from, int count) {
        // Fetches one page of meters from the server, starting at sequence number from, with at
        // most count items.
        return syncClient.fetchMeters(syncRequest, from, count);
    }


}
