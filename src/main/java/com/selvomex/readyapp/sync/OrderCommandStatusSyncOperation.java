/*
 * Downloads command statuses for orderId, grouped by order, and applies them to local
 * OrderCommandStatus rows keyed by meter and command. It returns early when the server's create
 * sequence is not beyond the starting one. Otherwise it pages in groups until a page holds fewer
 * than 5000 statuses. For each group it loads the order by sync id and indexes its commands, then
 * creates or updates one status row per known meter, with shouldUpdateStatus deciding whether an
 * existing row changes. getMaxSeqNo then reports the server sequence number recorded before the
 * download.
 */
package com.selvomex.readyapp.sync;

import com.selvomex.readyapp.mapper.ServerApi;
import com.selvomex.readyapp.db.PersistenceManager;
import com.selvomex.readyapp.db.convert.StringCipher;
import com.selvomex.readyapp.db.model.Meter;
import com.selvomex.readyapp.db.model.Order;
import com.selvomex.readyapp.db.model.OrderCommand;
import com.selvomex.readyapp.db.model.OrderCommandStatus;
import com.selvomex.readyapp.error.ApiStatusException;
import com.selvomex.readyapp.error.DataException;
import com.selvomex.readyapp.order.OrderUtils;
import com.selvomex.readyapp.order.status.JobState;
import com.selvomex.readyapp.server.dto.OrderCommandStatusData;
import com.selvomex.readyapp.server.dto.OrderCommandStatusesData;
import com.selvomex.readyapp.server.dto.OrderCommandStatusesGroupedData;
import com.selvomex.readyapp.sync.SyncSession.ProgressTracker;
import com.selvomex.readyapp.sync.SyncSession.SyncTask;
import com.selvomex.readyapp.util.DateUtils;

import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

class OrderCommandStatusSyncOperation implements SyncOperation {

    protected final SyncTask syncRequest;
    private final PersistenceManager persistence;
    protected final ServerApi syncClient;
    /**
     * Passed to every grouped fetch to select whose statuses are downloaded.
     */
    private String orderId = "";
    /**
     * Starting sequence number. It is compared with the server's value and seeds the paging
     * cursor.
     */
    private long lastSeqNo;
    /**
     * Stays 0 until execute sees a newer server sequence number.
     */
    private long maxUpdateSeqNo;

    OrderCommandStatusSyncOperation(SyncTask syncRequest,
            PersistenceManager persistence, ServerApi syncClient,
            StringCipher crypto, String orderId, long initialSeqNo) {

        this.orderId = orderId;
        this.syncRequest = syncRequest;
        this.persistence = persistence;
        this.syncClient = syncClient;
        this.lastSeqNo = initialSeqNo;
    }

    /**
     * Counts individual statuses across groups, because the page limit of 5000 applies to
     * statuses. For example, groups of 2000, 2000 and 1000 make a full page, so another is
     * requested.
     */
    private int countCommandStatuses(List<OrderCommandStatusesData> items){
        int result = 0;
        for (OrderCommandStatusesData commandStatusesData : items){
            result += commandStatusesData.orderCommandStatuses.size();
        }
        return result;
    }

    private void checkCancelled() throws DataException {
        if (syncRequest.isCancelled()) {
            throw new DataException();
        }
    }

    @Override
    public void execute() throws ApiStatusException,
            DataException, SQLException, ParseException {

        long remoteMaxSeqNo = syncClient.fetchSyncStatusCheck(syncRequest).maxCreateUpdateSeqNo;
        // For example, remote 120 and lastSeqNo 120 means nothing new: execute returns before any
        // progress update or fetch.
        if (remoteMaxSeqNo <= lastSeqNo) return;

        // Recorded before paging begins.
        updateMaxSeqNo(remoteMaxSeqNo);

        List<OrderCommandStatusesData> unprocessedItems = new ArrayList<>();
        OrderCommandStatusesGroupedData dataItems;
        // Local cursor that advances with each page; the field keeps the starting value.
        long lastSeqNo = this.lastSeqNo;
        int commandsCount;

        do {
            dataItems = syncClient.fetchOrderCommandStatusesGrouped(syncRequest, orderId, lastSeqNo, 5000);

            if (dataItems == null) {
                throw new ApiStatusException("Error getting item");
            }

            commandsCount = countCommandStatuses(dataItems.getItems());

            unprocessedItems.addAll(dataItems.getItems());
            lastSeqNo = dataItems.getMaxUpdateSeqNo();

            checkCancelled();

        } while (commandsCount == 5000);

        ProgressTracker progressBuilder = syncRequest.getProgress();
        progressBuilder.setCurrentValue(70);
        syncRequest.setProgress(progressBuilder);

        float progressValue;
        // Spreads 30 points, from 70 to 100, over order groups rather than individual statuses.
        float progressStep = 30.0F / unprocessedItems.size();

        progressValue = 0;

        for (OrderCommandStatusesData item : unprocessedItems) {

            progressValue += progressStep;
            progressBuilder = syncRequest.getProgress();
            progressBuilder.setCurrentValue((int) progressValue + 70);
            syncRequest.setProgress(progressBuilder);

            // The group's orderId is matched against the order's syncid column.
            Order order = persistence.getTypedDao(Order.class).queryForFirst(
                    persistence.getQueryBuilder(Order.class).where().eq("syncid", item.orderId).prepare());

            // Lets each incoming status find its command by commandId.
            HashMap<String, OrderCommand> orderCommands = OrderUtils.indexCommandsByCommandId(persistence.getTypedDao(OrderCommand.class).queryForEq("order", order));

            for (OrderCommandStatusData orderCommandStatusData : item.orderCommandStatuses) {
                final OrderCommand command = orderCommands.get(orderCommandStatusData.commandId);
                // Meters are matched by syncid equal to the status's meter serial number.
                final Meter meter = persistence.getTypedDao(Meter.class).queryForFirst(persistence.getQueryBuilder(Meter.class).where().eq("syncid", orderCommandStatusData.meterSerialNumber).prepare());

                // Statuses for meters not stored locally are skipped.
                if (meter != null) {

                    // An existing row must match both the meter and the command.
                    List<OrderCommandStatus> statusesList = persistence.getTypedDao(OrderCommandStatus.class).queryForFieldValues(new HashMap<String, Object>() {
                        {
                            put("meter", meter);
                            put("order_command", command);
                        }
                    });

                    OrderCommandStatus orderCommandStatus = new OrderCommandStatus();

                    // Exactly one match is updated in place; zero or several matches lead to a new
                    // row being built.
                    if (statusesList != null && statusesList.size() == 1) {

                        orderCommandStatus = statusesList.get(0);
                        boolean shouldUpdate = shouldUpdateStatus(orderCommandStatus, orderCommandStatusData);

                        // Skips the save when the stored status should be kept.
                        if (!shouldUpdate) continue;

                        orderCommandStatus.status = orderCommandStatusData.status;
                        orderCommandStatus.timeUtc = DateUtils.parseDate(orderCommandStatusData.timeUtc);

                    } else {
                        orderCommandStatus.meter = meter;
                        orderCommandStatus.orderCommand = command;
                        orderCommandStatus.status = orderCommandStatusData.status;
                        orderCommandStatus.timeUtc = DateUtils.parseDate(orderCommandStatusData.timeUtc);
                    }

                    // A newly built status is inserted, and an existing one is updated by its id.
                    persistence.getTypedDao(OrderCommandStatus.class).createOrUpdate(orderCommandStatus);
                }
            }

            checkCancelled();
        }
    }

    /**
     * Keeps the larger value, so a smaller server number never lowers it.
     */
    private void updateMaxSeqNo(long newSeqNo) {
        long updated = maxUpdateSeqNo;
        if (newSeqNo > maxUpdateSeqNo) {
            updated = newSeqNo;
        }
        this.maxUpdateSeqNo = updated;
    }

    // An incoming DONE always applies; a local DONE is kept, otherwise only an incoming FAILED replaces it
    private boolean shouldUpdateStatus(OrderCommandStatus orderCommandStatus, OrderCommandStatusData orderCommandStatusData) {
        if (orderCommandStatusData.status == JobState.DONE.convert()) {
            return true;
        }
        if (orderCommandStatus.status == JobState.DONE.convert()) {
            return false;
        }

        return orderCommandStatusData.status == JobState.FAILED.convert();
    }

    /**
     * Returns 0 if execute returned early or has not run.
     */
    public long getMaxSeqNo() {
        return maxUpdateSeqNo;
    }
}
