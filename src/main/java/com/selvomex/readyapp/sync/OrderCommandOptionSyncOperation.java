/*
 * Binds the delta sync template to OrderCommandOption, routing status, reference and item fetches
 * to ServerApi's order-command-option calls and converting each OrderCommandOptionData with
 * DataMapper.
 */
package com.selvomex.readyapp.sync;

import com.selvomex.readyapp.mapper.DataMapper;
import com.selvomex.readyapp.mapper.ServerApi;
import com.selvomex.readyapp.db.PersistenceManager;
import com.selvomex.readyapp.db.convert.StringCipher;
import com.selvomex.readyapp.db.model.OrderCommandOption;
import com.selvomex.readyapp.db.sync.ExistingObjectsMap;
import com.selvomex.readyapp.server.dto.DeltaSyncReferencesData;
import com.selvomex.readyapp.server.dto.DeltaSyncStatusData;
import com.selvomex.readyapp.server.dto.OrderCommandOptionData;
import com.selvomex.readyapp.server.dto.OrderCommandOptionsData;
import com.selvomex.readyapp.sync.SyncSession.SyncTask;

import java.sql.SQLException;

public class OrderCommandOptionSyncOperation extends DeltaSyncOperation
        <OrderCommandOption, OrderCommandOptionData,OrderCommandOptionsData> {

    /**
     * Passes OrderCommandOption.class so the base class resolves the matching DAO.
     */
    public OrderCommandOptionSyncOperation(SyncTask syncRequest,
            PersistenceManager persistence, ServerApi syncClient,
            StringCipher crypto, ExistingObjectsMap<OrderCommandOption> existingItems,
            long initialSeqNo) throws SQLException {

        super(syncRequest, persistence, syncClient, OrderCommandOption.class, crypto,
                existingItems, initialSeqNo);
    }

    @Override
    protected DeltaSyncReferencesData fetchReferences(long seqNo, int max) {
        // Reference pages that the deletion pass compares against local options.
        return syncClient.fetchOrderCommandOptionsReferences(syncRequest, seqNo, max);
    }

    @Override
    protected DeltaSyncStatusData fetchStatus() {
        // Status whose sequence numbers decide whether each pass runs.
        return syncClient.fetchOrderCommandOptionsSyncStatus(syncRequest);
    }

    @Override
    protected OrderCommandOption toEntity(OrderCommandOptionData dataItem) {
        // Converts one downloaded option into its stored entity.
        return DataMapper.toOrderCommandOption(dataItem);
    }

    @Override
    protected OrderCommandOptionsData fetchItems(long seqNo, int max) {
        // One page of options for the creation pass.
        return syncClient.fetchOrderCommandOptions(syncRequest, seqNo, max);
    }
}
