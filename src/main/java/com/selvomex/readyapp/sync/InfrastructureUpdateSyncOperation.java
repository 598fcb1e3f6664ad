/*
 * Uploads all locally modified infrastructure records to the server in one batch. execute selects
 * rows whose modified flag is true, returns early when there are none, maps the whole list into
 * one update DTO and sends it. Cancellation is checked before the query, before mapping and after
 * the upload.
 */
package com.selvomex.readyapp.sync;

import com.j256.ormlite.stmt.QueryBuilder;
import com.selvomex.readyapp.db.PersistenceManager;
import com.selvomex.readyapp.db.model.Infrastructure;
import com.selvomex.readyapp.error.DataException;
import com.selvomex.readyapp.mapper.DataMapper;
import com.selvomex.readyapp.mapper.ServerApi;
import com.selvomex.readyapp.server.dto.InfrastructuresUpdateData;
import com.selvomex.readyapp.sync.SyncSession.SyncTask;
import app.util.AppLog;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;

public class InfrastructureUpdateSyncOperation implements SyncOperation {
    private static final String TAG = "InfrastructureUpdateSyncOperation";
    private final PersistenceManager database;
    private final SyncTask request;
    private final ServerApi client;

    public InfrastructureUpdateSyncOperation(SyncTask request, PersistenceManager dbHelper, ServerApi client) {
        this.request = request;
        this.database = dbHelper;
        this.client = client;
    }

    @Override
    public void execute() throws DataException, IOException, SQLException {
        // Prepare query builder for Infrastructures
        request.throwIfCancelled();
        QueryBuilder<Infrastructure, Integer> queryBuilder = database.getQueryBuilder(Infrastructure.class);
        // Only rows whose modified column is true are selected.
        queryBuilder.where().eq("modified", true);

        // Query database for modified Infrastructures
        List<Infrastructure> modifiedInfrastructures = database.queryWithBuilder(Infrastructure.class, queryBuilder);
        AppLog.logInfo(TAG, "Fetched modified Infrastructures, count = " + modifiedInfrastructures.size());
        if (modifiedInfrastructures.isEmpty()) {
            AppLog.logInfo(TAG, "Nothing to sync");
            return;
        }
        request.throwIfCancelled();
        InfrastructuresUpdateData infrastructuresUpdateData = DataMapper.toInfrastructuresUpdateData(modifiedInfrastructures);

        // The full list goes in a single call; an error from the client propagates out of execute.
        client.uploadInfrastructures(request, infrastructuresUpdateData);

        AppLog.logInfo(TAG, "Sync InfrastructuresUpdate end");
        // This check runs even after the upload completed, so a cancel that arrives during the
        // upload still surfaces from throwIfCancelled.
        request.throwIfCancelled();
    }
}
