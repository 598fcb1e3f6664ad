/*
 * Declares the factory contract that turns a sync task, the persistence manager and the server
 * client into a SyncOperation. Variants also take a list of order ids, an order count or a page
 * size.
 */
package com.selvomex.readyapp.sync;

import com.selvomex.readyapp.db.PersistenceManager;
import com.selvomex.readyapp.mapper.ServerApi;

import java.util.List;

/**
 * Abstraction for Sync operation factories.
 */
public interface OperationFactory {
    SyncOperation createOperation(SyncSession.SyncTask task, PersistenceManager database,
                      ServerApi syncClient);

    /**
     * The extra argument is handed to the implementation as is, and the implementation decides how
     * it limits the operation.
     */
    SyncOperation createOperationForIds(SyncSession.SyncTask task, PersistenceManager database,
                                        ServerApi syncClient, List<Integer> orderIds);

    SyncOperation createOperationForCount(SyncSession.SyncTask task, PersistenceManager database,
                                          ServerApi syncClient, int orderCount);

    SyncOperation createBatchOperation(SyncSession.SyncTask task, PersistenceManager database,
                                       ServerApi syncClient, int orderCount);

    SyncOperation createPagedOperation(SyncSession.SyncTask task, PersistenceManager database,
                                       ServerApi syncClient, int pageSize);
}
