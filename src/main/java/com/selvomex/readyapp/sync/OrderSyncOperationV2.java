/*
 * A variant of the order upload that keeps the whole gathering and deletion flow of
 * OrderSyncOperation and changes only the format sent to the server.
 */
package com.selvomex.readyapp.sync;

import com.selvomex.readyapp.db.PersistenceManager;
import com.selvomex.readyapp.db.model.Order;
import com.selvomex.readyapp.db.model.OrderCommand;
import com.selvomex.readyapp.db.model.OrderCommandStatus;
import com.selvomex.readyapp.mapper.DataMapper;
import com.selvomex.readyapp.mapper.ServerApi;
import com.selvomex.readyapp.server.dto.OrderDataV2;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

class OrderSyncOperationV2 extends OrderSyncOperation {

    OrderSyncOperationV2(SyncSession.SyncTask task, PersistenceManager database, ServerApi syncClient) {
        super(task, database, syncClient);
    }
    /**
     * Takes the same inputs as the parent, but maps them to OrderDataV2 and sends them through
     * uploadOrderV2 instead of the original upload call, so execute in the parent uses this path
     * unchanged.
     */
    @Override
    public void sendOrder(Order order,
                          List<OrderCommand> commands,
                          List<OrderCommandStatus> commandStatusList,
                          HashMap<Integer, String> serialNumbers) throws IOException {
        OrderDataV2 od = DataMapper.toOrderDataV2(order, commands, commandStatusList, serialNumbers);
        syncClient.uploadOrderV2(task, od);
    }
}
