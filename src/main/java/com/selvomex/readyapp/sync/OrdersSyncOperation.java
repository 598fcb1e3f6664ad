/*
 * Runs the delta download of orders on top of DeltaSyncOperation. Items and references are fetched
 * under a sync key, each received OrderData is mapped to an Order, and after each stored order its
 * commands and order-meter relations are saved too. createSession starts a timer and builds the
 * relation updater from the cache of known meters. clearSession stops the timer and logs the
 * elapsed time, so the two calls must run in that order.
 */
package com.selvomex.readyapp.sync;

import com.google.common.base.Stopwatch;
import app.util.AppLog;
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
import com.selvomex.readyapp.server.dto.OrderData;
import com.selvomex.readyapp.server.dto.OrdersData;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

class OrdersSyncOperation extends DeltaSyncOperation<Order,
		OrderData, OrdersData> {
	private final String syncKey;
	private final Stopwatch timer;
	private final RecordDao<OrderMeterRelation, Integer> relationCache;
	private final Dao<OrderMeterRelation, Integer> relationDao;
	/**
	 * Known meters. This map is used both to index existing relations and to decide which serial
	 * numbers in received orders can be linked.
	 */
	private ExistingObjectsMap<Meter> meterCache;
	/**
	 * Null until createSession runs; onItemSynced skips relation updates while it is null.
	 */
	private OrderMeterRelationSyncOperation relationSync;
	private PersistenceManager database;

	OrdersSyncOperation(SyncSession.SyncTask task,
						PersistenceManager database,
						ServerApi syncClient,
						StringCipher crypto,
						ExistingObjectsMap<Order> existingObjects,
						long latestSeqNo,
						String syncKey,
						ExistingObjectsMap<Meter> meterCache)
			throws SQLException {
		super(task, database, syncClient, Order.class, crypto,
			existingObjects, latestSeqNo);
		this.syncKey = syncKey;
		this.database = database;
		this.meterCache = meterCache;
		relationDao = database.getTypedDao(OrderMeterRelation.class);
		// Relation rows are written through an EncryptingDao wrapper with the same cipher as the
		// base operation, while the plain relationDao is kept for the index.
		relationCache = new EncryptingDao<>(relationDao, crypto);
		timer = Stopwatch.createUnstarted();
	}

	@Override
	protected OrdersData fetchItems(long seqNo, int fetchCount) {
		return syncClient.fetchOrders(syncRequest, syncKey,
			seqNo, fetchCount);
	}

	@Override
	protected DeltaSyncReferencesData fetchReferences(long seqNo, int fetchCount) {
		return syncClient.fetchReferencesByKey(syncRequest, syncKey,
			seqNo, fetchCount);
	}

	@Override
	protected void clearSession() throws SQLException {
		super.clearSession();
		// Guava's Stopwatch throws IllegalStateException when stopped while not running, so
		// clearSession relies on createSession having started it.
		this.timer.stop();
		AppLog.logInfo("OrdersSyncOperation", "OrdersSyncOperation completed in: " + this.timer.elapsed(TimeUnit.MILLISECONDS) + "ms");
	}

	@Override
	protected DeltaSyncStatusData fetchStatus() {
		// The status comes from the general fetchSyncStatus call, not from a keyed one.
		return syncClient.fetchSyncStatus(syncRequest);
	}

	@Override
	protected Order toEntity(OrderData orderData) {
		return DataMapper.toOrder(orderData);
	}

	@Override
	protected void createSession() {
		this.timer.start();
		super.createSession();
		ItemIndex<OrderMeterRelation, Meter> relationLinker = new OrderMeterRelationLinker(relationDao, meterCache);
		this.relationSync = new OrderMeterRelationSyncOperation(relationLinker, this.meterCache, relationCache);
	}

	/**
	 * Indexes stored order-meter relations under their order id and the sync id of their meter.
	 */
	private static class OrderMeterRelationLinker
			extends ItemIndex<OrderMeterRelation, Meter> {
		OrderMeterRelationLinker(Dao<OrderMeterRelation, ?> dao,
								 ExistingObjectsMap<Meter> existingObjects) {
			super(dao, existingObjects);
		}

		@Override
		protected void indexRecords(List<OrderMeterRelation> orderMeterRelations, ExistingObjectsMap<Meter> existingObjects) {
			// Reverses the meter cache into a map from local id to sync id, so each relation's
			// meter id can be looked up in one step.
			HashMap<Integer, String> meterSyncIds = new HashMap<>();
			for (EntityMapEntry meter : existingObjects.values()) {
				meterSyncIds.put(meter.localId, meter.syncId);
			}

			for (OrderMeterRelation orderMeterRelation : orderMeterRelations) {
				int id = getLocalId(orderMeterRelation);
				int orderId = getGroupId(orderMeterRelation);

				String syncId = meterSyncIds.get(id);
				// Relations whose meter is not in the cache have no sync id and are left out of
				// the index.
				if (syncId != null) {
					register(orderId, syncId, orderMeterRelation.getId());
				}
			}
		}

		@Override
		protected int getLocalId(OrderMeterRelation orderMeterRelation) {
			return orderMeterRelation.meter.id;
		}

		@Override
		protected int getGroupId(OrderMeterRelation record) {
			return record.order.id;
		}
	}

	@Override
	protected void onItemSynced(OrderData data,
								Order model,
								ModelUpdater.UpdateResult result)
			throws UnknownIdException, SQLException {
		// Skipped or deleted orders return before super.onItemSynced, so the base class's handling
		// is not invoked for them either.
		if (result.equals(ModelUpdater.UpdateResult.SKIPPED) ||
				result.equals(ModelUpdater.UpdateResult.DELETED))
			return;

		if (model != null && relationSync != null) {
			// Commands are saved before the relations, both against the freshly stored model.
			OrderUtils.saveCommands(database, data.commands, model);
			relationSync.updateAll(model, data.meterSerialNumbers);
		}
		super.onItemSynced(data, model, result);
	}

	/**
	 * Left empty, so creating an Order entity causes no extra step in this operation.
	 */
	@Override
	protected void onEntityCreated(Order model) {
	}

}
