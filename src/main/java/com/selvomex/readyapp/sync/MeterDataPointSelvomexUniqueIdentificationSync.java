/*
 * Uploads every stored unique-identification update for meter data points in one request, then
 * deletes those same rows. The rows are read once, mapped by DataMapper into a single payload and
 * sent through the ServerApi. The list that was read is then passed to delete, so rows added after
 * the query stay for a later run. Cancellation is checked before each stage, and a cancel or
 * upload failure before the delete leaves every row in place to be sent again.
 */
package com.selvomex.readyapp.sync;

import app.util.AppLog;
import com.j256.ormlite.dao.Dao;
import com.selvomex.readyapp.db.PersistenceManager;
import com.selvomex.readyapp.db.model.MeterDataPointSelvomexUniqueIdentificationUpdate;
import com.selvomex.readyapp.error.DataException;
import com.selvomex.readyapp.mapper.DataMapper;
import com.selvomex.readyapp.mapper.ServerApi;
import com.selvomex.readyapp.server.dto.MeterDataPointSelvomexUniqueIdentificationsData;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;
import java.util.Objects;

/**
 * Uploads all pending MeterDataPointSelvomexUniqueIdentificationUpdate rows, then deletes them
 * locally. Progress goes 10, 25, 50, 75, 100.
 */
public class MeterDataPointSelvomexUniqueIdentificationSync implements SyncOperation {
    private final SyncSession.SyncTask syncRequest;
    private final PersistenceManager persistenceManager;
    private final ServerApi syncClient;

    public MeterDataPointSelvomexUniqueIdentificationSync(SyncSession.SyncTask syncRequest, PersistenceManager persistenceManager, ServerApi syncClient) {
        // Each dependency is checked up front, so a null fails here with a NullPointerException
        // naming it, rather than later inside execute.
        this.syncRequest = Objects.requireNonNull(syncRequest, "SyncRequest must not be null");
        this.persistenceManager = Objects.requireNonNull(persistenceManager, "PersistenceManager must not be null");
        this.syncClient = Objects.requireNonNull(syncClient, "SyncClient must not be null");
    }

    @Override
    public void execute() throws DataException, IOException, SQLException {
        syncRequest.throwIfCancelled();

        // Progress is updated by fetching the tracker, setting a value and handing it back; the
        // same pattern repeats at every stage.
        SyncSession.ProgressTracker progress = syncRequest.getProgress();
        progress.setCurrentValue(10);
        syncRequest.setProgress(progress);
        Dao<MeterDataPointSelvomexUniqueIdentificationUpdate, ?> MeterDataPointSelvomexUniqueIdentificationUpdateDao = persistenceManager.getTypedDao(MeterDataPointSelvomexUniqueIdentificationUpdate.class);
        // queryForAll reads the whole table, with no filter on any modified flag.
        List<MeterDataPointSelvomexUniqueIdentificationUpdate> allMeterDataPointSelvomexUniqueIdentificationUpdates = MeterDataPointSelvomexUniqueIdentificationUpdateDao.queryForAll();

        AppLog.logInfo("MeterDataPointSelvomexUniqueIdentificationsSyncOperation", "Fetched modified meterDataPointSelvomexUniqueIdentificationUpdates, count = " + allMeterDataPointSelvomexUniqueIdentificationUpdates.size());
        progress = syncRequest.getProgress();
        progress.setCurrentValue(25);
        syncRequest.setProgress(progress);

        // An empty table skips mapping, upload and delete, and progress jumps straight to 100.
        if (allMeterDataPointSelvomexUniqueIdentificationUpdates.isEmpty()) {
            AppLog.logInfo("MeterDataPointSelvomexUniqueIdentificationsSyncOperation", "Nothing to sync");
            progress = syncRequest.getProgress();
            progress.setCurrentValue(100);
            syncRequest.setProgress(progress);
            return;
        }

        syncRequest.throwIfCancelled();

        MeterDataPointSelvomexUniqueIdentificationsData meterDataPointSelvomexUniqueIdentificationsData = DataMapper.toMeterDataPointIdentificationsData(allMeterDataPointSelvomexUniqueIdentificationUpdates);
        progress = syncRequest.getProgress();
        progress.setCurrentValue(50);
        syncRequest.setProgress(progress);

        syncRequest.throwIfCancelled();
        syncClient.uploadMeterDataPointIdentifications(syncRequest, meterDataPointSelvomexUniqueIdentificationsData);
        progress = syncRequest.getProgress();
        progress.setCurrentValue(75);
        syncRequest.setProgress(progress);

        syncRequest.throwIfCancelled();
        // Deletes exactly the rows that were uploaded, using the list read at the start and a
        // fresh DAO lookup for the same class.
        persistenceManager.getTypedDao(MeterDataPointSelvomexUniqueIdentificationUpdate.class).delete(allMeterDataPointSelvomexUniqueIdentificationUpdates);
        progress = syncRequest.getProgress();
        progress.setCurrentValue(100);
        syncRequest.setProgress(progress);

        AppLog.logInfo("MeterDataPointSelvomexUniqueIdentificationsSyncOperation", "Sync MeterDataPointSelvomexUniqueIdentificationUpdate end");
    }
}
