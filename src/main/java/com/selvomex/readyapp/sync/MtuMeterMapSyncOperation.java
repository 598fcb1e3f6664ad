/*
 * Pulls MtuMeterMap records from the server as a delta sync. It extends DeltaSyncOperation and
 * supplies the server calls and the DTO-to-entity mapping that the base class invokes. Each fetch
 * method forwards to the ServerApi client together with the stored request, so every server call
 * is tied to the same sync task.
 */
package com.selvomex.readyapp.sync;

import com.selvomex.readyapp.db.PersistenceManager;
import com.selvomex.readyapp.db.convert.StringCipher;
import com.selvomex.readyapp.db.model.MtuMeterMap;
import com.selvomex.readyapp.db.sync.ExistingObjectsMap;
import com.selvomex.readyapp.mapper.DataMapper;
import com.selvomex.readyapp.mapper.ServerApi;
import com.selvomex.readyapp.server.dto.DeltaSyncReferencesData;
import com.selvomex.readyapp.server.dto.DeltaSyncStatusData;
import com.selvomex.readyapp.server.dto.MtuMeterMapData;
import com.selvomex.readyapp.server.dto.MtuMeterMapsData;
import com.selvomex.readyapp.sync.SyncSession.SyncTask;

import java.sql.SQLException;
import java.util.Objects;

public class MtuMeterMapSyncOperation extends DeltaSyncOperation<MtuMeterMap, MtuMeterMapData, MtuMeterMapsData> {

	private final SyncTask request;
	private final ServerApi client;
	
	public MtuMeterMapSyncOperation(SyncTask request, PersistenceManager persistenceManager, ServerApi client, StringCipher cipher, ExistingObjectsMap<MtuMeterMap> existingObjectsMap, long updateSeqNo) throws SQLException {
		// super receives the arguments before the null checks below, so the base constructor sees
		// them unchecked; the checks then fail fast with named messages for the fields this class
		// keeps.
		super(request, persistenceManager, client, MtuMeterMap.class, cipher, existingObjectsMap, updateSeqNo);
		
		this.request = Objects.requireNonNull(request, "SyncRequest must not be null");
		PersistenceManager manager = Objects.requireNonNull(persistenceManager, "PersistenceManager must not be null");
		this.client = Objects.requireNonNull(client, "SyncClient must not be null");
	}

    @Override
    protected MtuMeterMapsData fetchItems(long updateSeqNo, int max) {
        // Passes updateSeqNo and max straight to fetchMtuMeterMaps; how they page through the data
        // is decided by the base class and the client.
        return client.fetchMtuMeterMaps(request, updateSeqNo, max);
    }

    @Override
	protected MtuMeterMap toEntity(MtuMeterMapData data) {
		// Turning one DTO into a database entity is delegated entirely to DataMapper.
		return DataMapper.toMtuMeterMap(data);
	}

	@Override
	protected DeltaSyncStatusData fetchStatus() {
		// Status and references come from their own client calls, separate from the item fetch.
		return client.fetchMtuMeterMapsSyncStatus(request);
	}

	@Override
	protected DeltaSyncReferencesData fetchReferences(long updateSeqNo, int max) {
		return client.fetchMtuMeterMapsReferences(request, updateSeqNo, max);
	}

}
