/*
 * Delta-syncs infrastructure records from the server, supplying the server calls and the
 * DTO-to-entity mapping that the DeltaSyncOperation base class drives. Before any sync runs, the
 * constructor snapshots each local infrastructure's location id. When an incoming entity matches
 * an existing local record by sync id, its location is given the id stored locally for that
 * record. A stopwatch is reset and started in createSession and stopped in clearSession, which
 * logs the elapsed time.
 */
package com.selvomex.readyapp.sync;

import com.j256.ormlite.dao.Dao;
import com.selvomex.readyapp.db.PersistenceManager;
import com.selvomex.readyapp.db.convert.StringCipher;
import com.selvomex.readyapp.db.model.Infrastructure;
import com.selvomex.readyapp.db.model.Location2;
import com.selvomex.readyapp.db.sync.EntityMapEntry;
import com.selvomex.readyapp.db.sync.ExistingObjectsMap;
import com.selvomex.readyapp.mapper.DataMapper;
import com.selvomex.readyapp.mapper.ServerApi;
import com.selvomex.readyapp.server.dto.DeltaSyncReferencesData;
import com.selvomex.readyapp.server.dto.DeltaSyncStatusData;
import com.selvomex.readyapp.server.dto.InfrastructureData;
import com.selvomex.readyapp.server.dto.InfrastructuresData;
import com.selvomex.readyapp.sync.SyncSession.SyncTask;
import com.google.common.base.Stopwatch;
import app.util.AppLog;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class InfrastructureSyncOperation extends DeltaSyncOperation<Infrastructure, InfrastructureData, InfrastructuresData> {
    private final Stopwatch timer = Stopwatch.createUnstarted();
    /**
     * Maps local infrastructure id to local location id, with null for an infrastructure without a
     * location. It is filled once in the constructor, so it reflects the database as it was before
     * this sync.
     */
    private final HashMap<Integer, Integer> locationIds;

    public InfrastructureSyncOperation(SyncTask request, PersistenceManager dbHelper,
                                       ServerApi client, StringCipher crypto,
                                       ExistingObjectsMap<Infrastructure> localObjects,
                                       long sequenceNumber) throws SQLException {
        super(request, dbHelper, client, Infrastructure.class, crypto, localObjects, sequenceNumber);
        locationIds = buildLocationMap(dbHelper);
    }

    @Override
    protected DeltaSyncReferencesData fetchReferences(long serial, int limit) {
        return syncClient.fetchInfrastructuresReferences(syncRequest, serial, limit);
    }

    @Override
    protected void clearSession() throws SQLException {
        super.clearSession();
        timer.stop();
        AppLog.logInfo("InfrastructureSyncOperation", String.format(Locale.getDefault(), "Time for sync: %d ms", timer.elapsed(TimeUnit.MILLISECONDS)));
    }

    @Override
    protected DeltaSyncStatusData fetchStatus() {
        return syncClient.fetchInfrastructuresSyncStatus(syncRequest);
    }

    /**
     * Reads all infrastructures in one query and records one entry per row.
     */
    private HashMap<Integer, Integer> buildLocationMap(PersistenceManager database) throws SQLException {
        HashMap<Integer, Integer> map = new HashMap<>();

        Dao<Infrastructure, Integer> infrastructureDao = database.getTypedDao(Infrastructure.class);
        for (Infrastructure infrastructure : infrastructureDao.queryForAll()) {
            map.put(infrastructure.getId(), infrastructure.location != null ?
                    infrastructure.location.getId() : null);
        }

        return map;
    }

    @Override
    protected void createSession() {
        super.createSession();
        // Reset comes before start so a stopwatch left running is stopped first; calling start on
        // a running Guava stopwatch throws IllegalStateException.
        timer.reset();
        timer.start();
    }

    @Override
    protected Infrastructure toEntity(InfrastructureData data) {
        return DataMapper.toInfrastructure(data);
    }

    @Override
    protected void onEntityCreated(Infrastructure entity) {
        // existingItems is keyed by sync id. An entity with no local counterpart, or whose local
        // record had no location, keeps the location from the server data.
        EntityMapEntry mapEntry = existingItems.get(entity.getSyncId());
        if (mapEntry != null) {
            // Example: if local infrastructure 7 pointed at location 12, an incoming entity whose
            // sync id maps to local id 7 gets location.id set to 12.
            Integer localId = locationIds.get(mapEntry.localId);
            if (localId != null) {
                    Location2 location = entity.location;
                    if (location != null)
                        location.id = localId;
            }
        }
    }

    @Override
    protected InfrastructuresData fetchItems(long serial, int limit) {
        return syncClient.fetchInfrastructures(syncRequest, serial, limit);
    }
}
