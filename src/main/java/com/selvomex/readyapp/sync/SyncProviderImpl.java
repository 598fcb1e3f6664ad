/*
 * Builds sync sessions and launchers, each holding one remote and one local client from
 * SyncFactory2. The persistence manager is set by injection from the constructor, and every
 * factory method reads it. The device name for sessions comes from secure storage under the key
 * device_name.
 */
package com.selvomex.readyapp.sync;

import android.content.Context;

import com.selvomex.readyapp.App;
import com.selvomex.readyapp.db.PersistenceManager;
import com.selvomex.readyapp.mapper.ServerApi;
import com.selvomex.readyapp.server.dto.GroupsData;
import com.selvomex.readyapp.server.dto.OrderListData;

/**
 * Builds sync sessions. Each session gets the createRemoteSync client first and the
 * createLocalSync client second. The launcher gets its settings-based clients in the same order.
 */
public class SyncProviderImpl implements SyncFactory {

    /**
     * Must be the App instance, because the constructor casts it to App to inject this object.
     */
    private final Context context;

    private final SyncFactory2 syncFactory;

    public SyncProviderImpl(Context context, SyncFactory2 syncFactory) {
        this.context = context;
        this.syncFactory = syncFactory;

        ((App) context).getAppDatabase().inject(this);
    }

    /**
     * Package-private so SyncProviderInjector can assign it; it is null until inject returns in
     * the constructor.
     */
    PersistenceManager databaseHelper;

    @Override
    public SyncLauncher createLauncher(PcSettings pcSettings) {
        ServerApi remote = syncFactory.createRemoteSyncWithSettings(databaseHelper, pcSettings);
        ServerApi local = syncFactory.createLocalSyncWithSettings(databaseHelper, pcSettings);

        // The launcher gets the settings-based clients instead of the stored-configuration clients
        // used by the sessions.
        SyncLauncher manager = new RegisterMobileManagerImpl(context);
        manager.setClient(remote);
        manager.setClient(local);

        return manager;
    }

    /**
     * Create a sync manager which calculates an incremental full sync of data
     * @return an instantiated sync manager
     */
    @Override
    public SyncSession createIncrementalSession() {
        // Passes no groups and no order list, with incremental set to true.
        return createSessionFor(null, null, true);
    }

    @Override
    public SyncSession createPreviewSession() {
        ServerApi remote = syncFactory.createRemoteSync(databaseHelper);
        ServerApi local = syncFactory.createLocalSync(databaseHelper);

        // A device name that is missing from secure storage is passed on as null.
        SyncSession manager = new MeterExchangeSyncManagerImpl(context, databaseHelper.getSecureString("device_name", null));
        manager.setClient(remote);
        manager.setClient(local);

        return manager;
    }

    @Override
    public SyncSession createSessionFor(GroupsData groups, OrderListData omlItems, boolean incremental) {
        ServerApi remote = syncFactory.createRemoteSync(databaseHelper);
        ServerApi local = syncFactory.createLocalSync(databaseHelper);

        String deviceName = databaseHelper.getSecureString("device_name", null);
        // groups and omlItems may both be null, as createIncrementalSession passes.
        SyncSession manager = new SyncManagerImpl(context, groups, omlItems, incremental, deviceName);
        manager.setClient(remote);
        manager.setClient(local);

        return manager;
    }


    @Override
    public SyncSession createSession() {
        ServerApi remote = syncFactory.createRemoteSync(databaseHelper);
        ServerApi local = syncFactory.createLocalSync(databaseHelper);

        // This plain session is the receipt sync task, which needs its own injection to complete
        // before doSync is called.
        SyncSession manager = new ReceiptSyncTask(context, databaseHelper.getSecureString("device_name", null));
        manager.setClient(remote);
        manager.setClient(local);

        return manager;
    }
}
