/*
 * Maps each OperationFactory method to a concrete operation: meter updates, the meter exchange,
 * receipts, order executions and image files. Each call builds a new object, and the factory
 * itself keeps no state.
 */
package com.selvomex.readyapp.sync;

import com.selvomex.readyapp.db.PersistenceManager;
import com.selvomex.readyapp.mapper.ServerApi;

import java.util.List;

/**
 * This factory returns the operations used by the meter exchange sync.
 */
public class SyncOperationFactoryImpl implements OperationFactory {

	@Override
	public SyncOperation createOperation(SyncSession.SyncTask progressHolder, PersistenceManager persistenceManager, ServerApi client) {
		return new MeterUpdateSyncOperation(progressHolder, persistenceManager, client);
	}

	@Override
	public SyncOperation createBatchOperation(SyncSession.SyncTask progressHolder, PersistenceManager persistenceManager, ServerApi client, int meterExchangeId) {
		// The meter exchange id is passed through unchanged. The manager passes the exchange id it
		// read from the view.
		return new MeterExchangeSyncOperation(progressHolder, persistenceManager, client, meterExchangeId);
	}

	@Override
	public SyncOperation createPagedOperation(SyncSession.SyncTask progressHolder, PersistenceManager pm, ServerApi client, int step_change_id) {
		return new ReceiptSyncOperation(progressHolder, pm, client, step_change_id);
	}

	@Override
	public SyncOperation createOperationForIds(SyncSession.SyncTask progressHolder, PersistenceManager pm, ServerApi client, List<Integer> orderExecutionIds) {
		// Only the listed order executions are synced, and the fifth constructor argument is
		// always null here.
		return new OrderExecutionSyncOperation(progressHolder, pm, client, orderExecutionIds, null);
	}

	@Override
	public SyncOperation createOperationForCount(SyncSession.SyncTask progressHolder, PersistenceManager pm, ServerApi client, int meterExchangeId) {
		return new ImageFileSyncOperation(progressHolder, pm, client, meterExchangeId);
	}

}
