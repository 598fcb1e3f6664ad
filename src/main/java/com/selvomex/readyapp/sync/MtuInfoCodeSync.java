/*
 * Uploads every stored MTU info code in one request and then deletes the uploaded rows. All rows
 * are read, mapped to one payload by DataMapper, uploaded, and then deleted using the list that
 * was read, so rows inserted meanwhile remain. Progress goes 10, 25, 50, 75, 100. Cancellation is
 * checked before mapping, upload and delete, and a cancel or upload error before the delete keeps
 * all rows for another attempt.
 */
package com.selvomex.readyapp.sync;

import app.util.AppLog;
import com.j256.ormlite.dao.Dao;
import com.selvomex.readyapp.db.PersistenceManager;
import com.selvomex.readyapp.db.model.MTUInfoCode;
import com.selvomex.readyapp.error.DataException;
import com.selvomex.readyapp.mapper.DataMapper;
import com.selvomex.readyapp.mapper.ServerApi;
import com.selvomex.readyapp.server.dto.MTUInfoCodesData;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;
import java.util.Objects;

public class MtuInfoCodeSync implements SyncOperation {
    private final SyncSession.SyncTask syncRequest;
    private final PersistenceManager persistenceManager;
    private final ServerApi syncClient;

    public MtuInfoCodeSync(SyncSession.SyncTask syncRequest, PersistenceManager persistenceManager, ServerApi syncClient) {
        this.syncRequest = Objects.requireNonNull(syncRequest, "SyncRequest must not be null");
        this.persistenceManager = Objects.requireNonNull(persistenceManager, "PersistenceManager must not be null");
        this.syncClient = Objects.requireNonNull(syncClient, "SyncClient must not be null");
    }

    @Override
    public void execute() throws DataException, IOException, SQLException {
        syncRequest.throwIfCancelled();

        SyncSession.ProgressTracker progress = syncRequest.getProgress();
        progress.setCurrentValue(10);
        syncRequest.setProgress(progress);
        Dao<MTUInfoCode, ?> mtuInfoCodeDao = persistenceManager.getTypedDao(MTUInfoCode.class);
        // Every row is read with no filter, so each stored code is uploaded.
        List<MTUInfoCode> allMtuInfoCodes = mtuInfoCodeDao.queryForAll();

        AppLog.logInfo("MTUInfoCodeSyncOperation", "Fetched modified mtuInfoCodes, count = " + allMtuInfoCodes.size());
        progress = syncRequest.getProgress();
        progress.setCurrentValue(25);
        syncRequest.setProgress(progress);

        // With no rows, mapping, upload and delete are skipped and progress jumps to 100.
        if (allMtuInfoCodes.isEmpty()) {
            AppLog.logInfo("MTUInfoCodeSyncOperation", "Nothing to sync");
            progress = syncRequest.getProgress();
            progress.setCurrentValue(100);
            syncRequest.setProgress(progress);
            return;
        }

        syncRequest.throwIfCancelled();

        MTUInfoCodesData mtuInfoCodesData = DataMapper.toMtuInfoCodesData(allMtuInfoCodes);
        progress = syncRequest.getProgress();
        progress.setCurrentValue(50);
        syncRequest.setProgress(progress);

        syncRequest.throwIfCancelled();
        syncClient.uploadMtuInfoCodes(syncRequest, mtuInfoCodesData);
        progress = syncRequest.getProgress();
        progress.setCurrentValue(75);
        syncRequest.setProgress(progress);

        syncRequest.throwIfCancelled();
        // Runs only after a successful upload, because upload errors propagate before reaching
        // this line. Deleting by the list leaves rows inserted later untouched.
        persistenceManager.getTypedDao(MTUInfoCode.class).delete(allMtuInfoCodes);
        progress = syncRequest.getProgress();
        progress.setCurrentValue(100);
        syncRequest.setProgress(progress);

        AppLog.logInfo("MTUInfoCodeSyncOperation", "Sync MTUInfoCode end");
    }
}
