/*
 * Delta-syncs work orders through the V2 endpoints, fetching both orders and references by a
 * token. For each order that is created or updated, it also saves the order's commands and updates
 * its order-to-meter relation rows. createSession builds an index of the existing relation rows
 * and a relation sync operation that uses it. onItemSynced relies on that operation, so
 * createSession must run before items arrive; until then relations are skipped. A stopwatch times
 * the work from createSession to clearSession.
 */
package com.selvomex.readyapp.sync;

import com.j256.ormlite.dao.Dao;
import com.selvomex.readyapp.db.PersistenceManager;
import com.selvomex.readyapp.db.RecordDao;
import com.selvomex.readyapp.db.convert.EncryptingDao;
import com.selvomex.readyapp.db.convert.StringCipher;
import com.selvomex.readyapp.db.model.Meter;
import com.selvomex.readyapp.db.model.Order;
import com.selvomex.readyapp.db.model.OrderMeterRelation;
import com.selvomex.readyapp.db.sync.EntityMapEntry;
import com.selvomex.readyapp.db.sync.ExistingObjectsMap;
import com.selvomex.readyapp.db.sync.ItemIndex;
import com.selvomex.readyapp.db.sync.ModelUpdater;
import com.selvomex.readyapp.db.sync.UnknownIdException;
import com.selvomex.readyapp.mapper.DataMapper;
import com.selvomex.readyapp.mapper.ServerApi;
import com.selvomex.readyapp.order.OrderUtils;
import com.selvomex.readyapp.server.dto.DeltaSyncReferencesData;
import com.selvomex.readyapp.server.dto.DeltaSyncStatusData;
import com.selvomex.readyapp.server.dto.OrderDataV2;
import com.selvomex.readyapp.server.dto.OrdersDataV2;
import com.selvomex.readyapp.sync.SyncSession.SyncTask;
import com.google.common.base.Stopwatch;
import app.util.AppLog;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

class OrdersSyncOperationV2 extends DeltaSyncOperation<Order, OrderDataV2, OrdersDataV2> {
    private final String token;
    private PersistenceManager database;
    private ExistingObjectsMap<Meter> meters;
    private OrderMeterRelationSyncOperation relationSync;

    private final Stopwatch timer;

    private final Dao<OrderMeterRelation, Integer> orderMeterDao;
    private final RecordDao<OrderMeterRelation, Integer> orderMeterRelationCache;

    /**
     * Indexes existing relation rows by order id, keyed by the meter's sync id, so the relation
     * sync can compare them with incoming data.
     */
    private static class OrderMeterRelationSync extends ItemIndex<OrderMeterRelation, Meter> {
        OrderMeterRelationSync(Dao<OrderMeterRelation, ?> remoteObjects, ExistingObjectsMap<Meter> locals) {
            super(remoteObjects, locals);
        }

        @Override
        protected void indexRecords(List<OrderMeterRelation> remoteRecords, ExistingObjectsMap<Meter> locals) {
            // Reverse map from local meter id to meter sync id, built from the known meters.
            HashMap<Integer, String> localIds = new HashMap<>();

            for (EntityMapEntry item : locals.values()) {
                localIds.put(item.localId, item.syncId);
            }

            // A relation whose meter has no known sync id is not registered. Example: relation 5
            // linking meter 3 to order 9, where meter 3 has sync id "m-a", registers order 9, key
            // "m-a", relation id 5.
            for (OrderMeterRelation objectRelation : remoteRecords) {
                int serialNumber = getLocalId(objectRelation);
                int fieldServiceId = getGroupId(objectRelation);
                String localId = localIds.get(serialNumber);
                if (localId != null)
                    register(fieldServiceId, localId, objectRelation.getId());
            }
        }

        @Override
        protected int getLocalId(OrderMeterRelation orderMeterRelation) {
            return orderMeterRelation.meter.id;
        }

        @Override
        protected int getGroupId(OrderMeterRelation orderMeterRelation) {
            return orderMeterRelation.order.id;
        }
    }

    OrdersSyncOperationV2(SyncTask request, PersistenceManager dbHelper, ServerApi client,
                          StringCipher crypto, ExistingObjectsMap<Order> orders, long sequenceNumber, String token,
                          ExistingObjectsMap<Meter> meters) throws SQLException {
        super(request, dbHelper, client, Order.class, crypto, orders, sequenceNumber);
        this.token = token;
        this.database = dbHelper;
        this.meters = meters;

        orderMeterDao = dbHelper.getTypedDao(OrderMeterRelation.class);
        // The relation DAO is wrapped in an EncryptingDao that uses the same cipher the base class
        // holds.
        orderMeterRelationCache = new EncryptingDao<>(orderMeterDao, this.crypto);
        timer = Stopwatch.createUnstarted();
    }

    @Override
    protected DeltaSyncReferencesData fetchReferences(long serial, int limit) {
        return syncClient.fetchReferencesByKey(syncRequest, token, serial, limit);
    }

    @Override
    protected void clearSession() throws SQLException {
        super.clearSession();
        timer.stop();
        AppLog.logInfo("OrdersSyncOperationV2", "OrdersSyncOperationV2 completed in: " + timer.elapsed(TimeUnit.MILLISECONDS) + "ms");
    }

    @Override
    protected DeltaSyncStatusData fetchStatus() {
        return syncClient.fetchSyncStatus(syncRequest);
    }

    @Override
    protected Order toEntity(OrderDataV2 data) {
        return DataMapper.toOrderV2(data);
    }

    /**
     * The base hook is overridden with no action, so created orders get no extra adjustment.
     */
    @Override
    protected void onEntityCreated(Order entity) {

    }

    @Override
    protected void createSession() {
        // The timer starts before the base session is set up, so that setup is included in the
        // logged time.
        timer.start();
        super.createSession();
        // The index is rebuilt each session from the current relation table, so it includes rows
        // saved in earlier sessions.
        OrderMeterRelationSync relationServerRecords = new OrderMeterRelationSync(orderMeterDao, meters);
        relationSync = new OrderMeterRelationSyncOperation(relationServerRecords, meters, orderMeterRelationCache);
    }

    @Override
    protected void onItemSynced(OrderDataV2 from, Order to, ModelUpdater.UpdateResult updateResult) throws UnknownIdException, SQLException {
        // Skipped or deleted orders get neither command nor relation updates, and they also bypass
        // the base class's onItemSynced.
        if (updateResult.equals(ModelUpdater.UpdateResult.SKIPPED) || updateResult.equals(ModelUpdater.UpdateResult.DELETED))
            return;

        // to may be null, and relationSync is null before createSession. In either case commands
        // and relations are skipped, but the base handling still runs.
        boolean uninitialised = to == null || relationSync == null;
        if (!uninitialised) {
            OrderUtils.saveCommandsV2(database, from.commands, to);
            // The order's relation rows are reconciled against the meter serial numbers sent with
            // the order.
            relationSync.updateAll(to, from.meterSerialNumbers);
        }

        super.onItemSynced(from, to, updateResult);
    }

    @Override
    protected OrdersDataV2 fetchItems(long lastSequence, int limit) {
        return syncClient.fetchOrdersV2(syncRequest, token, lastSequence, limit);
    }
}
