/*
 * Binds the delta sync template to Gateway, routing status, reference and item fetches to
 * ServerApi's gateway calls and converting each GatewayData with DataMapper.
 */
package com.selvomex.readyapp.sync;

import com.selvomex.readyapp.mapper.DataMapper;
import com.selvomex.readyapp.mapper.ServerApi;
import com.selvomex.readyapp.db.PersistenceManager;
import com.selvomex.readyapp.db.convert.StringCipher;
import com.selvomex.readyapp.db.model.Gateway;
import com.selvomex.readyapp.db.sync.ExistingObjectsMap;
import com.selvomex.readyapp.server.dto.DeltaSyncReferencesData;
import com.selvomex.readyapp.server.dto.DeltaSyncStatusData;
import com.selvomex.readyapp.server.dto.GatewayData;
import com.selvomex.readyapp.server.dto.GatewaysData;
import com.selvomex.readyapp.sync.SyncSession.SyncTask;

import java.sql.SQLException;

public class GatewaySyncOperation extends DeltaSyncOperation<Gateway, GatewayData, GatewaysData>
{
    /**
     * Passes Gateway.class so the base class resolves the Gateway DAO.
     */
    public GatewaySyncOperation(SyncTask syncRequest,
            PersistenceManager persistence, ServerApi syncClient, StringCipher crypto,
            ExistingObjectsMap<Gateway> existingItems, long initialSeqNo) throws SQLException {

        super(syncRequest, persistence, syncClient, Gateway.class, crypto, existingItems, initialSeqNo);
    }

    @Override
    protected DeltaSyncReferencesData fetchReferences(long maxUpdateSeqNo, int limit) {
        // Returns the referenced gateway URIs after the given sequence number, used by the
        // deletion pass.
        return syncClient.fetchGatewaysReferences(syncRequest, maxUpdateSeqNo, limit);
    }

    @Override
    protected DeltaSyncStatusData fetchStatus() {
        // Status whose sequence numbers decide whether each pass runs.
        return syncClient.fetchGatewaysSyncStatus(syncRequest);
    }

    @Override
    protected Gateway toEntity(GatewayData dataItem) {
        // Converts one downloaded gateway into its stored entity.
        return DataMapper.toGateway(dataItem);
    }

    @Override
    protected GatewaysData fetchItems(long seqNo, int max) {
        // One page of gateways for the creation pass.
        return syncClient.fetchGateways(syncRequest, seqNo, max);
    }
}
