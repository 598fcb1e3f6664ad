/*
 * Binds the delta sync template to FrequencyLicense. Status, reference and item fetches go to
 * ServerApi's frequency-license calls together with the sync task, and each FrequencyLicenseData
 * is converted to an entity by DataMapper.
 */
package com.selvomex.readyapp.sync;

import com.selvomex.readyapp.mapper.DataMapper;
import com.selvomex.readyapp.mapper.ServerApi;
import com.selvomex.readyapp.db.PersistenceManager;
import com.selvomex.readyapp.db.convert.StringCipher;
import com.selvomex.readyapp.db.model.FrequencyLicense;
import com.selvomex.readyapp.db.sync.ExistingObjectsMap;
import com.selvomex.readyapp.server.dto.DeltaSyncReferencesData;
import com.selvomex.readyapp.server.dto.DeltaSyncStatusData;
import com.selvomex.readyapp.server.dto.FrequencyLicenseData;
import com.selvomex.readyapp.server.dto.FrequencyLicensesData;
import com.selvomex.readyapp.sync.SyncSession.SyncTask;

import java.sql.SQLException;

public class FrequencyLicenseSyncOperation extends DeltaSyncOperation
        <FrequencyLicense, FrequencyLicenseData,FrequencyLicensesData> {

    /**
     * Passes FrequencyLicense.class so the base class resolves the matching DAO.
     */
    public FrequencyLicenseSyncOperation(SyncTask syncRequest,
            PersistenceManager persistence, ServerApi syncClient,
            StringCipher crypto, ExistingObjectsMap<FrequencyLicense> existingItems,
            long initialSeqNo) throws SQLException {

        super(syncRequest, persistence, syncClient, FrequencyLicense.class, crypto,
                existingItems, initialSeqNo);
    }

    @Override
    protected DeltaSyncReferencesData fetchReferences(long seqNo, int max) {
        // Supplies the pages the base class uses to find licenses the server no longer lists.
        return syncClient.fetchFrequencyLicensesReferences(syncRequest, seqNo, max);
    }

    @Override
    protected DeltaSyncStatusData fetchStatus() {
        // Supplies the delete and create sequence numbers that decide which passes run.
        return syncClient.fetchFrequencyLicensesSyncStatus(syncRequest);
    }

    @Override
    protected FrequencyLicense toEntity(FrequencyLicenseData dataItem) {
        // Converts each downloaded item before it is saved.
        return DataMapper.toFrequencyLicense(dataItem);
    }

    @Override
    protected FrequencyLicensesData fetchItems(long seqNo, int max) {
        // Supplies the pages of new or updated licenses that the base class requests in batches of
        // up to max.
        return syncClient.fetchFrequencyLicenses(syncRequest, seqNo, max);
    }
}
