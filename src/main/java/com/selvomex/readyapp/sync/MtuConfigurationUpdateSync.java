/*
 * Sends MTU configurations flagged as modified to the server in one upload. Rows with modified set
 * to true are queried through the PersistenceManager, mapped to a single payload and uploaded.
 * Progress moves 10, 40, 60, 100, or from 10 straight to 100 when no row is flagged. This method
 * makes no local changes to the rows after uploading them.
 */
package com.selvomex.readyapp.sync;

import app.util.AppLog;
import com.j256.ormlite.stmt.QueryBuilder;
import com.selvomex.readyapp.db.PersistenceManager;
import com.selvomex.readyapp.db.model.MTUConfiguration;
import com.selvomex.readyapp.error.DataException;
import com.selvomex.readyapp.mapper.DataMapper;
import com.selvomex.readyapp.mapper.ServerApi;
import com.selvomex.readyapp.server.dto.MTUConfigurationsData;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;

public class MtuConfigurationUpdateSync implements SyncOperation {
    private final SyncSession.SyncTask syncRequest;
    private final PersistenceManager persistenceManager;
    private final ServerApi syncClient;

    public MtuConfigurationUpdateSync(SyncSession.SyncTask syncRequest, PersistenceManager persistenceManager, ServerApi syncClient) {
        this.syncRequest = syncRequest;
        this.persistenceManager = persistenceManager;
        this.syncClient = syncClient;
    }

    @Override
    public void execute() throws DataException, IOException, SQLException {
        syncRequest.throwIfCancelled();

        SyncSession.ProgressTracker progress = syncRequest.getProgress();
        progress.setCurrentValue(10);
        syncRequest.setProgress(progress);

        QueryBuilder<MTUConfiguration, Integer> queryBuilder = persistenceManager.getQueryBuilder(MTUConfiguration.class);
        // Only rows whose modified column is true are selected, so configurations that are not
        // flagged are not sent.
        queryBuilder.where().eq("modified", true);
        List<MTUConfiguration> modifiedMtuConfigurations = persistenceManager.queryWithBuilder(MTUConfiguration.class, queryBuilder);
        AppLog.logInfo("MTUConfigurationUpdateSyncOperation", "Fetched modified mtuConfigurations, count = " + modifiedMtuConfigurations.size());

        if (modifiedMtuConfigurations.isEmpty()) {
            progress = syncRequest.getProgress();
            progress.setCurrentValue(100);
            syncRequest.setProgress(progress);
            AppLog.logInfo("MTUConfigurationUpdateSyncOperation", "Nothing to sync");
            return;
        }

        syncRequest.throwIfCancelled();

        progress = syncRequest.getProgress();
        progress.setCurrentValue(40);
        syncRequest.setProgress(progress);

        MTUConfigurationsData mtuConfigurationsUpdate = DataMapper.toMtuConfigurationsData(modifiedMtuConfigurations);

        progress = syncRequest.getProgress();
        progress.setCurrentValue(60);
        syncRequest.setProgress(progress);

        // Upload errors propagate out of execute, which leaves progress at 60.
        syncClient.uploadMtuConfigurations(syncRequest, mtuConfigurationsUpdate);

        // This check runs after the upload, so a cancel at this point throws even though the
        // server has already received the data.
        syncRequest.throwIfCancelled();

        progress = syncRequest.getProgress();
        progress.setCurrentValue(100);
        syncRequest.setProgress(progress);

        AppLog.logInfo("MTUConfigurationUpdateSyncOperation", "Sync MTUConfigurationsUpdate end");
    }
}
