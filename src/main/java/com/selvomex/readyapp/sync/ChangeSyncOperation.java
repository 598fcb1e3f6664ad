/*
 * Uploads every locally recorded Change to the server, then deletes those rows. Progress on the
 * sync task moves through 10, 40, 60, 80 and 100. Cancellation is checked before the rows are
 * read, before they are mapped, and after the upload but before the delete. Rows are deleted only
 * after uploadChanges returns without throwing, so a failed upload leaves them stored for a later
 * run.
 */
package com.selvomex.readyapp.sync;

import com.j256.ormlite.dao.Dao;
import com.selvomex.readyapp.mapper.DataMapper;
import com.selvomex.readyapp.mapper.ServerApi;
import com.selvomex.readyapp.db.PersistenceManager;
import com.selvomex.readyapp.db.model.Change;
import com.selvomex.readyapp.error.DataException;
import com.selvomex.readyapp.server.dto.ChangesData;
import com.selvomex.readyapp.sync.SyncSession.ProgressTracker;
import com.selvomex.readyapp.sync.SyncSession.SyncTask;

import app.util.AppLog;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;

public class ChangeSyncOperation implements SyncOperation {

    private final SyncTask syncRequest;
    private final PersistenceManager persistence;
    private final ServerApi syncClient;

    public ChangeSyncOperation(SyncTask syncRequest,
            PersistenceManager persistence, ServerApi syncClient) {

        this.syncRequest = syncRequest;
        this.persistence = persistence;
        this.syncClient = syncClient;
    }

    @Override
    public void execute() throws DataException, IOException, SQLException {

        // Checked before any database or network work, so a task that is already cancelled touches
        // nothing.
        syncRequest.throwIfCancelled();

        ProgressTracker progressBuilder = syncRequest.getProgress();
        progressBuilder.setCurrentValue(10);
        syncRequest.setProgress(progressBuilder);

        Dao<Change, Integer> dao = persistence.getTypedDao(Change.class);
        // This list is the snapshot that is later uploaded and deleted. Deleting by this list
        // removes only these rows, so changes recorded after this query stay stored.
        List<Change> changes = dao.queryForAll();

        AppLog.logInfo("ChangeSyncOperation", "Fetched changes, count = " + changes.size());

        // With no changes there is no server call: progress jumps straight to 100 and the
        // operation ends.
        if (changes.isEmpty()) {

            progressBuilder = syncRequest.getProgress();
            progressBuilder.setCurrentValue(100);
            syncRequest.setProgress(progressBuilder);

            AppLog.logInfo("ChangeSyncOperation", "Nothing to sync");
            return;
        }

        syncRequest.throwIfCancelled();

        progressBuilder = syncRequest.getProgress();
        progressBuilder.setCurrentValue(40);
        syncRequest.setProgress(progressBuilder);

        ChangesData changeData = DataMapper.toChangesData(changes);

        progressBuilder = syncRequest.getProgress();
        progressBuilder.setCurrentValue(60);
        syncRequest.setProgress(progressBuilder);

        // If this throws, the delete below never runs and the changes stay stored for the next
        // attempt.
        syncClient.uploadChanges(syncRequest, changeData);

        progressBuilder = syncRequest.getProgress();
        progressBuilder.setCurrentValue(80);
        syncRequest.setProgress(progressBuilder);

        // A cancellation noticed here stops the operation after the upload but before the local
        // rows are removed.
        syncRequest.throwIfCancelled();

        dao = persistence.getTypedDao(Change.class);
        // Removes exactly the objects that were uploaded in this run.
        dao.delete(changes);

        progressBuilder = syncRequest.getProgress();
        progressBuilder.setCurrentValue(100);
        syncRequest.setProgress(progressBuilder);

        AppLog.logInfo("ChangeSyncOperation", "Sync changes end");
    }
}
