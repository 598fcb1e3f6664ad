/*
 * Creates ServerApi clients of two kinds: HttpRestClient for the remote server and
 * RouterClientImpl for the local router. Each kind is built either from data held by the
 * persistence manager or from PcSettings passed in.
 */
package com.selvomex.readyapp.sync;

import com.selvomex.readyapp.db.PersistenceManager;
import com.selvomex.readyapp.mapper.HttpRestClient;
import com.selvomex.readyapp.mapper.ServerApi;
import com.selvomex.readyapp.sync.transport.RouterClientImpl;

/**
 *
 * Factory for Sync Objects
 */
public class SyncFactory2 {

    /**
     * Remote client configured from the database.
     */
    public ServerApi createRemoteSync(PersistenceManager persistenceManager) {
        return HttpRestClient.fromDatabase(persistenceManager);
    }

    /**
     * Local router client built from the given settings rather than stored preferences.
     */
    public ServerApi createLocalSyncWithSettings(PersistenceManager persistenceManager, PcSettings pcSettings) {
        return RouterClientImpl.fromSettings(persistenceManager, pcSettings);
    }

    public ServerApi createRemoteSyncWithSettings(PersistenceManager persistenceManager, PcSettings pcSettings) {
        return HttpRestClient.fromSettings(persistenceManager, pcSettings);
    }

    /**
     * Local router client configured from stored preferences.
     */
    public ServerApi createLocalSync(PersistenceManager persistenceManager) {
        return RouterClientImpl.fromPreferences(persistenceManager);
    }
}
