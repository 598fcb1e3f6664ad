/*
 * Uploads command statuses for every order not created on the app, then clears the modified flag
 * on all OrderCommandStatus rows. For each order it loads the commands and their statuses, and
 * skips the order if there are none. It puts each status's command in sync with the indexed
 * commands and gathers the serial numbers of the order's meters through OrderMeterRelation.
 * DataMapper builds the payload, ServerApi uploads it, and progress advances once per order.
 */
package com.selvomex.readyapp.sync;

import com.j256.ormlite.stmt.UpdateBuilder;
import com.selvomex.readyapp.mapper.DataMapper;
import com.selvomex.readyapp.mapper.ServerApi;
import com.selvomex.readyapp.db.PersistenceManager;
import com.selvomex.readyapp.db.model.Meter;
import com.selvomex.readyapp.db.model.Order;
import com.selvomex.readyapp.db.model.OrderCommand;
import com.selvomex.readyapp.db.model.OrderCommandStatus;
import com.selvomex.readyapp.db.model.OrderMeterRelation;
import com.selvomex.readyapp.order.OrderUtils;
import com.selvomex.readyapp.server.dto.OrderCommandStatusesData;
import com.selvomex.readyapp.sync.SyncSession.ProgressTracker;
import com.selvomex.readyapp.sync.SyncSession.SyncTask;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

class OrderMeterSyncOperation implements SyncOperation {

    private final SyncTask syncRequest;
    private final PersistenceManager persistence;
    private final ServerApi syncClient;

    OrderMeterSyncOperation(SyncTask syncRequest,
            PersistenceManager persistence, ServerApi syncClient) {

        this.syncRequest = syncRequest;
        this.persistence = persistence;
        this.syncClient = syncClient;
    }

    @Override
    public void execute() throws IOException, SQLException {

        // Only orders that came from the server are uploaded.
        List<Order> orders = persistence.getTypedDao(Order.class).queryBuilder()
                .where().eq("created_on_app", false).query();

        for (int i = 0; i < orders.size(); i++) {

            Order order = orders.get(i);

            List<OrderCommand> orderCommands = OrderUtils.findCommandsForOrder(persistence, order);

            HashMap<Integer, OrderCommand> originIdToOrderCommandMap = OrderUtils.indexCommandsById(orderCommands);

            List<OrderCommandStatus> statuses = OrderUtils.findStatusesForCommands(persistence, orderCommands);

            // Orders without statuses send nothing, but progress still advances.
            if (!statuses.isEmpty()) {
                for(final OrderCommandStatus status:statuses){
                    OrderCommand orderCommand = status.orderCommand;
                    // Gives each status's command object the commandId of the command loaded for
                    // this order with the same database id.
                    orderCommand.commandId = originIdToOrderCommandMap.get(orderCommand.getId()).commandId;
                }

                // Only the meter column is read, because just the meter ids are needed.
                List<OrderMeterRelation> relations = persistence.queryList(
                        OrderMeterRelation.class, persistence.getTypedDao(OrderMeterRelation.class).queryBuilder().selectColumns("meter")
                                .where().eq("order", order).prepare());

                List<Meter> meters = persistence.queryList(
                        Meter.class, persistence.getTypedDao(Meter.class).queryBuilder().selectColumns("serial_number")
                                .where().in("_id", collectMeterIds(relations)).prepare());

                // The serial map is keyed by meter id, so the mapper can attach a serial number to
                // each status.
                OrderCommandStatusesData orderCommandStatusesDataList = DataMapper.toOrderCommandStatusesData(order, statuses, mapSerialNumbers(meters));

                syncClient.uploadOrderCommandStatuses(syncRequest, orderCommandStatusesDataList);
            }

            // With three orders, progress reads 33, 66 and then 100.
            ProgressTracker progressBuilder = syncRequest.getProgress();
            // Multiplies before dividing, so progress grows with each order and the last one
            // reaches 100.
            progressBuilder.setCurrentValue((100 * (i + 1)) / orders.size());
            syncRequest.setProgress(progressBuilder);
        }

        // Everything has been uploaded, so clear the local modification flags
        final UpdateBuilder<OrderCommandStatus, Integer> builder = persistence.getTypedDao(OrderCommandStatus.class).updateBuilder();
        builder.where().eq("modified", true);
        builder.updateColumnValue("modified", false);
        // Reached only after every upload returns, so an exception leaves all modified flags set.
        builder.update();
    }

    /**
     * Meter id to serial number, for the payload mapper.
     */
    private HashMap<Integer, String> mapSerialNumbers(List<Meter> meters) {
        HashMap<Integer, String> result = new HashMap<>();
        for(final Meter m:meters){
            result.put(m.id, m.serialNumber);
        }
        return result;
    }

    /**
     * One id per relation in relation order, used in the IN clause of the meter query.
     */
    private List<Integer> collectMeterIds(List<OrderMeterRelation> relations) {
        List<Integer> result = new ArrayList<>();
        for (OrderMeterRelation relation : relations) {
            result.add(Integer.valueOf(relation.meter.id));
        }
        return result;
    }
}
