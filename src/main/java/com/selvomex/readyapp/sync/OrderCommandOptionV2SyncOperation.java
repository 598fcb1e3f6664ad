/*
 * Same delta sync for OrderCommandOption as the non-V2 operation. It shares the same status and
 * reference calls, but fetches items through fetchOrderCommandOptionsV2 and converts them with
 * toOrderCommandOptionV2, so V2 payloads land in the same entity table.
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
import com.selvomex.readyapp.server.dto.OrderCommandOptionDataV2;
import com.selvomex.readyapp.server.dto.OrderCommandOptionsDataV2;
import com.selvomex.readyapp.sync.SyncSession.SyncTask;

import java.sql.SQLException;

public class OrderCommandOptionV2SyncOperation extends DeltaSyncOperation
        <OrderCommandOption, OrderCommandOptionDataV2, OrderCommandOptionsDataV2> {

    /**
     * Stores into the same OrderCommandOption DAO as the non-V2 operation.
     */
    public OrderCommandOptionV2SyncOperation(SyncTask syncRequest,
            PersistenceManager persistence, ServerApi syncClient,
            StringCipher crypto, ExistingObjectsMap<OrderCommandOption> existingItems,
            long initialSeqNo) throws SQLException {

        super(syncRequest, persistence, syncClient, OrderCommandOption.class, crypto,
                existingItems, initialSeqNo);
    }

    @Override
    protected DeltaSyncReferencesData fetchReferences(long seqNo, int max) {
        // Uses the same reference call as the non-V2 operation, so deletion behaves identically.
        return syncClient.fetchOrderCommandOptionsReferences(syncRequest, seqNo, max);
    }

    @Override
    protected DeltaSyncStatusData fetchStatus() {
        // Uses the same status call as the non-V2 operation.
        return syncClient.fetchOrderCommandOptionsSyncStatus(syncRequest);
    }

    @Override
    protected OrderCommandOption toEntity(OrderCommandOptionDataV2 dataItem) {
        // V2 conversion into the shared entity type.
        return DataMapper.toOrderCommandOptionV2(dataItem);
    }

    @Override
    protected OrderCommandOptionsDataV2 fetchItems(long seqNo, int max) {
        // V2 item pages for the creation pass.
        return syncClient.fetchOrderCommandOptionsV2(syncRequest, seqNo, max);
    }
}
