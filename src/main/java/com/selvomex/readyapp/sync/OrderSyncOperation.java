/*
 * Uploads orders that were created on the device and then deletes them locally. For each such
 * order, execute gathers its commands and their statuses, copies command ids onto the statuses and
 * marks running statuses as canceled. It then collects the serial numbers of the order's meters
 * and passes everything to sendOrder. sendOrder is the one step a subclass replaces to change the
 * upload format.
 */
package com.selvomex.readyapp.sync;

import com.selvomex.readyapp.db.PersistenceManager;
import com.selvomex.readyapp.db.model.Meter;
import com.selvomex.readyapp.db.model.Order;
import com.selvomex.readyapp.db.model.OrderCommand;
import com.selvomex.readyapp.db.model.OrderCommandStatus;
import com.selvomex.readyapp.db.model.OrderMeterRelation;
import com.selvomex.readyapp.mapper.DataMapper;
import com.selvomex.readyapp.mapper.ServerApi;
import com.selvomex.readyapp.order.OrderUtils;
import com.selvomex.readyapp.order.status.JobState;
import com.selvomex.readyapp.server.dto.OrderData;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

class OrderSyncOperation implements SyncOperation {
    protected final ServerApi syncClient;
    private final PersistenceManager database;
    protected final SyncSession.SyncTask task;

    OrderSyncOperation(SyncSession.SyncTask task, PersistenceManager database, ServerApi syncClient) {
        this.task = task;
        this.database = database;
        this.syncClient = syncClient;
    }
    /**
     * Changes only the in-memory status objects, so the uploaded data reports interrupted commands
     * as canceled; nothing is written back here.
     */
    private void markRunningAsCanceled(List<OrderCommandStatus> commandStatuses) {
        for (OrderCommandStatus cs : commandStatuses) {
            if (cs.status == JobState.RUNNING.convert()) {
                cs.status = JobState.CANCELED.convert();
            }
        }
    }

    /**
     * Public and overridable: builds OrderData from the gathered pieces and uploads it, and
     * OrderSyncOperationV2 replaces it with its own format.
     */
    public void sendOrder(Order order,
                          List<OrderCommand> commands,
                          List<OrderCommandStatus> commandStatusList,
                          HashMap<Integer, String> serialNumbers) throws IOException {
        OrderData od = DataMapper.toOrderData(order, commands, commandStatusList, serialNumbers);
        syncClient.uploadOrder(task, od);
    }

    @Override
    public void execute() throws IOException, SQLException {
        // Only orders flagged created_on_app are sent; rows without the flag are not touched.
        List<Order> orders = database.getTypedDao(Order.class).queryBuilder().where()
                .eq("created_on_app", true).query();
        int i = 0;
        for (Order order : orders) {
            // Find all commands related to this current order
            List<OrderCommand> commands = OrderUtils.findCommandsForOrder(database, order);

            // Find all the command-statuses related to current order
            List<OrderCommandStatus> commandStatusList = OrderUtils.findStatusesForCommands(database, commands);

            // Each status refers to its command through orderCommand, and this step gives that
            // reference the same commandId as the matching command. Matching is by local id,
            // checking every status against every command.
            linkCommandIds(commands, commandStatusList);

            markRunningAsCanceled(commandStatusList);

            // Find all the meters related to the current order
            List<OrderMeterRelation> orderMeters = database.queryList(OrderMeterRelation.class, database.getTypedDao(OrderMeterRelation.class)
                    .queryBuilder()
                    .selectColumns("meter")
                    .where()
                    .eq("order", order)
                    .prepare());

            // Find the serial numbers for each of those meters
            List<Meter> meters = database.queryList(Meter.class, database.getTypedDao(Meter.class)
                    .queryBuilder()
                    .selectColumns("serial_number")
                    .where()
                    .in("_id", extractMeterIds(orderMeters))
                    .prepare());

            HashMap<Integer,String> serialNumbers = buildSerialNumberMap(meters);

            // The upload comes before the deletion. If sendOrder throws, the order stays in the
            // database and is sent again on a later run.
            sendOrder(order, commands, commandStatusList, serialNumbers);

            //Delete the order
            database.getTypedDao(Order.class).delete(order);

            i++;
            SyncSession.ProgressTracker tracker = task.getProgress();
            // Integer percent of orders done; with 3 orders this reports 33, 66 and 100.
            tracker.setCurrentValue((100 * i / orders.size()));
            task.setProgress(tracker);
        }
    }

    private void linkCommandIds(List<OrderCommand> commands, List<OrderCommandStatus> commandStatusList) {
        for (OrderCommand command : commands) {
            for (OrderCommandStatus status : commandStatusList) {
                if (status.orderCommand.getId() == command.getId()) {
                    status.orderCommand.commandId = command.commandId;
                }
            }
        }
    }

    /**
     * Collects the meter ids of the relations, in order, as the argument for the in(_id) filter.
     */
    private List<Integer> extractMeterIds(List<OrderMeterRelation> orderMeterRelations) {
        List<Integer> meterIds = new ArrayList<>();
        for(OrderMeterRelation orderMeterRelation : orderMeterRelations) {
            meterIds.add(orderMeterRelation.meter.id);
        }
        return meterIds;
    }

    /**
     * Keys are meter ids and values are the serial numbers loaded by the meter query in execute.
     */
    private HashMap<Integer, String> buildSerialNumberMap(List<Meter> meters) {
        HashMap<Integer, String> serialNumbers = new HashMap<>();
        for(Meter meter : meters) {
            serialNumbers.put(meter.id, meter.serialNumber);
        }
        return serialNumbers;
    }
}
