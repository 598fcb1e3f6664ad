/*
 * Uploads locally modified meters. It queries every Meter row whose modified column is true, maps
 * the list into one MetersUpdateData with DataMapper, and sends it with uploadMetersUpdate. The
 * request's cancel flag is checked before the query, before the upload and after it.
 */
package com.selvomex.readyapp.sync;

import com.j256.ormlite.stmt.QueryBuilder;
import app.util.AppLog;
import com.selvomex.readyapp.db.PersistenceManager;
import com.selvomex.readyapp.db.model.Meter;
import com.selvomex.readyapp.error.DataException;
import com.selvomex.readyapp.mapper.DataMapper;
import com.selvomex.readyapp.mapper.ServerApi;
import com.selvomex.readyapp.server.dto.MetersUpdateData;
import com.selvomex.readyapp.sync.SyncSession.SyncTask;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;

public class MeterUpdateSyncOperation implements SyncOperation {

	private final SyncTask request;
	private final PersistenceManager persistenceManager;
	private final ServerApi client;
	
	public MeterUpdateSyncOperation(SyncTask request, PersistenceManager persistenceManager, ServerApi client) {
		this.request = request;
		this.persistenceManager = persistenceManager;
		this.client = client;
	}
	
	@Override
	public void execute() throws DataException, IOException, SQLException {
		
		request.throwIfCancelled();
		
		QueryBuilder<Meter, Integer> builder =  persistenceManager.getQueryBuilder(Meter.class);
		builder.where().eq("modified", true);
		List<Meter> meters = persistenceManager.queryWithBuilder(Meter.class, builder);
		
		AppLog.logInfo("MeterUpdateSyncOperation", "Fetched modified meters, count = " + meters.size());
		
		// An empty result ends the operation without any server call.
		if (meters.isEmpty()) {
			AppLog.logInfo("MeterUpdateSyncOperation", "Nothing to sync");
			return;
		}
		
		request.throwIfCancelled();		
		MetersUpdateData dto = DataMapper.toMetersUpdateData(meters);
		// All modified meters go up in a single call rather than one per meter.
		client.uploadMetersUpdate(request, dto);
        AppLog.logInfo("MeterUpdateSyncOperation", "Sync MetersUpdate end");
		// A cancel that arrives during the upload still surfaces here as a DataException, even
		// though the data was already sent.
		request.throwIfCancelled();
	}

}
