/*
 * Synchronises meter data-point identification records with the server by delta sync. Each
 * override of DeltaSyncOperation maps one of its hooks to the matching identification endpoint on
 * the shared client, or to the DTO-to-entity mapper. All paging, status and store handling is left
 * to the base class.
 */
package com.selvomex.readyapp.sync;

import com.selvomex.readyapp.db.convert.StringCipher;
import com.selvomex.readyapp.db.model.MeterDataPointSelvomexUniqueIdentification;
import com.selvomex.readyapp.db.sync.ExistingObjectsMap;
import com.selvomex.readyapp.db.PersistenceManager;
import com.selvomex.readyapp.mapper.DataMapper;
import com.selvomex.readyapp.mapper.ServerApi;
import com.selvomex.readyapp.server.dto.DeltaSyncReferencesData;
import com.selvomex.readyapp.server.dto.DeltaSyncStatusData;
import com.selvomex.readyapp.server.dto.MeterDataPointSelvomexUniqueIdentificationData;
import com.selvomex.readyapp.server.dto.MeterDataPointSelvomexUniqueIdentificationsData;

import java.sql.SQLException;

public class MeterIdentificationSyncOperation extends DeltaSyncOperation<MeterDataPointSelvomexUniqueIdentification, MeterDataPointSelvomexUniqueIdentificationData, MeterDataPointSelvomexUniqueIdentificationsData> {

    /**
     * The existing-objects map is handed to the base class unchanged, and the constructor declares
     * SQLException because the base constructor can throw it.
     */
    public MeterIdentificationSyncOperation(SyncSession.SyncTask currentRequest, PersistenceManager persistenceManager, ServerApi syncRequest, StringCipher crypto, ExistingObjectsMap<MeterDataPointSelvomexUniqueIdentification> meterGroupStore, long initialSeqNum) throws SQLException {
        super(currentRequest, persistenceManager, syncRequest, MeterDataPointSelvomexUniqueIdentification.class, crypto, meterGroupStore, initialSeqNum);
    }

    @Override
    protected DeltaSyncReferencesData fetchReferences(long from, int count) {
        // Fetches one page of references that starts at sequence number from and holds at most
        // count entries.
        return syncClient.fetchMeterDataPointIdentificationsReferences(syncRequest, from, count);
    }

    @Override
    protected DeltaSyncStatusData fetchStatus() {
        // Asks the server for the identification sync status, with no paging arguments.
        return syncClient.fetchMeterDataPointIdentificationsSyncStatus(syncRequest);
    }


    @Override
    protected MeterDataPointSelvomexUniqueIdentification toEntity(MeterDataPointSelvomexUniqueIdentificationData serializedMeter) {
        // Converts one received DTO into the entity type through DataMapper.
        return DataMapper.toMeterDataPointIdentification(serializedMeter);
    }


    @Override
    protected MeterDataPointSelvomexUniqueIdentificationsData fetchItems(long from, int count) {
        // Fetches one page of full identification items, using the same from and count paging as
        // fetchReferences.
        return syncClient.fetchMeterDataPointIdentifications(syncRequest, from, count);
    }
}
