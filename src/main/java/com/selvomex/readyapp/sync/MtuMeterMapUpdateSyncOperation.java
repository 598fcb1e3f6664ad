/*
 * Uploads locally modified MtuMeterMap rows while reporting progress. It selects rows whose
 * modified column is true, converts them with DataMapper into one MtuMeterMapsData, and sends it
 * with uploadMtuMeterMaps. Progress goes through the task at 10, 40, 60 and 100, or straight from
 * 10 to 100 when nothing is modified. Cancellation is checked before the query, before mapping and
 * after the upload.
 */
package com.selvomex.readyapp.sync;

import com.j256.ormlite.stmt.QueryBuilder;
import app.util.AppLog;
import com.selvomex.readyapp.db.PersistenceManager;
import com.selvomex.readyapp.db.model.MtuMeterMap;
import com.selvomex.readyapp.error.DataException;
import com.selvomex.readyapp.mapper.DataMapper;
import com.selvomex.readyapp.mapper.ServerApi;
import com.selvomex.readyapp.server.dto.MtuMeterMapsData;
import com.selvomex.readyapp.sync.SyncSession.SyncTask;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;

public class MtuMeterMapUpdateSyncOperation implements SyncOperation {

	private final SyncTask request;
	private final PersistenceManager persistenceManager;
	private final ServerApi client;
	
	public MtuMeterMapUpdateSyncOperation(SyncTask request, PersistenceManager persistenceManager, ServerApi client) {
		this.request = request;
		this.persistenceManager = persistenceManager;
		this.client = client;
	}
	
	@Override
	public void execute() throws DataException, IOException, SQLException {
		request.throwIfCancelled();

        SyncTask task = this.request;
        // Each step re-reads the shared tracker and passes it to setProgress, which publishes it
        // so the listener sees the new value.
        SyncSession.ProgressTracker progress = task.getProgress();
        int progressPercent = 10;
        progress.setCurrentValue(progressPercent);
		task.setProgress(progress);
		
		QueryBuilder<MtuMeterMap, Integer> builder =  persistenceManager.getQueryBuilder(MtuMeterMap.class);
		builder.where().eq("modified", true);
		List<MtuMeterMap> maps = persistenceManager.queryWithBuilder(MtuMeterMap.class, builder);
		
		AppLog.logInfo("MtuMeterMapUpdateSyncOperation", "Fetched modified MtuMeterMaps, count = " + maps.size());
		
		// With no modified rows the tracker jumps to 100, so the UI does not stay at 10, and no
		// server call is made.
		if (maps.isEmpty()) {
            progress = task.getProgress();
            progressPercent = 100;
            progress.setCurrentValue(progressPercent);
            task.setProgress(progress);
            AppLog.logInfo("MtuMeterMapUpdateSyncOperation", "Nothing to sync");
			return;
		}
		
		request.throwIfCancelled();

        progress = task.getProgress();
        progressPercent = 40;
        progress.setCurrentValue(progressPercent);
		task.setProgress(progress);
		
		MtuMeterMapsData dto = DataMapper.toMtuMeterMapsData(maps);

        progress = task.getProgress();
        progressPercent = 60;
        progress.setCurrentValue(progressPercent);
		task.setProgress(progress);
		
		// All modified maps travel in one upload, and the 100 step is reached only if no cancel
		// arrived in the meantime.
		client.uploadMtuMeterMaps(request, dto);

		request.throwIfCancelled();

        progress = task.getProgress();
        progressPercent = 100;
        progress.setCurrentValue(progressPercent);
		task.setProgress(progress);
		
		AppLog.logInfo("MtuMeterMapUpdateSyncOperation", "Sync MtuMeterMapsUpdate end");
	}

}
