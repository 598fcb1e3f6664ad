/*
 * Runs a two-way delta synchronisation between the local database and one of several server
 * clients, and also serves single fetches of orders, groups and feature data. doSync tries each
 * client in turn. For each one it resets caches, checks the server version, refreshes the device
 * name and license data, uploads local changes through syncToServer, then downloads entities
 * through syncFromServer inside one savepoint. Each step wraps an operation object in the same
 * retry loop, gated on the server version, and per-entity sequence numbers kept in
 * persistenceManager let the next run ask only for newer rows. The shared currentRequest carries
 * progress, and checked exceptions escape unchecked through sneakyThrow.
 */
package com.selvomex.readyapp.sync;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.support.DatabaseConnection;
import com.j256.ormlite.table.TableUtils;
import com.selvomex.readyapp.App;
import com.selvomex.readyapp.AppConfig;
import com.selvomex.readyapp.mapper.ServerApi;
import com.selvomex.readyapp.mapper.UrlBuilder;
import com.selvomex.readyapp.db.convert.StringCipher;
import com.selvomex.readyapp.db.model.Customer;
import com.selvomex.readyapp.db.model.FrequencyLicense;
import com.selvomex.readyapp.db.model.Gateway;
import com.selvomex.readyapp.db.model.Group;
import com.selvomex.readyapp.db.model.InfoCodeDb;
import com.selvomex.readyapp.db.model.Infrastructure;
import com.selvomex.readyapp.db.model.Location;
import com.selvomex.readyapp.db.model.MTUConfiguration;
import com.selvomex.readyapp.db.model.MeasurePoint;
import com.selvomex.readyapp.db.model.Meter;
import com.selvomex.readyapp.db.model.MeterDataPointSelvomexUniqueIdentification;
import com.selvomex.readyapp.db.model.MtuMeterMap;
import com.selvomex.readyapp.db.model.Order;
import com.selvomex.readyapp.db.model.OrderCommandOption;
import com.selvomex.readyapp.db.model.OrderExecution;
import com.selvomex.readyapp.db.sync.EntityMapEntry;
import com.selvomex.readyapp.db.sync.ExistingObjectsMap;
import com.selvomex.readyapp.db.sync.UnknownIdException;
import com.selvomex.readyapp.error.ApiStatusException;
import com.selvomex.readyapp.error.CommandException;
import com.selvomex.readyapp.error.DataException;
import com.selvomex.readyapp.meter.FileResourceUtil;
import com.selvomex.readyapp.server.dto.DeltaSyncReferencesData;
import com.selvomex.readyapp.server.dto.FeaturesData;
import com.selvomex.readyapp.server.dto.FrequencyLicenseData;
import com.selvomex.readyapp.server.dto.FrequencyLicensesData;
import com.selvomex.readyapp.server.dto.GatewayData;
import com.selvomex.readyapp.server.dto.GatewaysData;
import com.selvomex.readyapp.server.dto.GroupData;
import com.selvomex.readyapp.server.dto.GroupsData;
import com.selvomex.readyapp.server.dto.InfrastructureData;
import com.selvomex.readyapp.server.dto.InfrastructuresData;
import com.selvomex.readyapp.server.dto.MTUConfigurationData;
import com.selvomex.readyapp.server.dto.MTUConfigurationsData;
import com.selvomex.readyapp.server.dto.MeasurePointData;
import com.selvomex.readyapp.server.dto.MeasurePointsData;
import com.selvomex.readyapp.server.dto.MeterData;
import com.selvomex.readyapp.server.dto.MeterDataPointSelvomexUniqueIdentificationData;
import com.selvomex.readyapp.server.dto.MeterDataPointSelvomexUniqueIdentificationsData;
import com.selvomex.readyapp.server.dto.MetersData;
import com.selvomex.readyapp.server.dto.MobileDeviceData;
import com.selvomex.readyapp.server.dto.MtuMeterMapData;
import com.selvomex.readyapp.server.dto.MtuMeterMapsData;
import com.selvomex.readyapp.server.dto.OrderListData;
import com.selvomex.readyapp.server.dto.OrderListItemData;
import com.selvomex.readyapp.util.AndroidUtils;
import com.selvomex.readyapp.util.NetworkUtils;
import com.selvomex.readyapp.util.TextUtils2;

import app.util.AppLog;
import app.util.Version;

import java.io.IOException;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Holds the selection for one sync run: the groups, the orders, and whether it is full or
 * selective. The other collaborators, such as persistenceManager, syncClients, currentRequest,
 * security and meterRepository, are inherited from BaseSyncManager.
 */
public class SyncManagerImpl extends BaseSyncManager {

    /**
     * Orders chosen for this run. If null, the download pass fills it from the server, or with an
     * empty list when the server or security settings do not allow that. An empty list becomes the
     * filter "none". Otherwise the order ids are joined into a comma-separated filter.
     */
    public OrderListData orderList;
    /**
     * Groups chosen for this run. If null, the download pass replaces it with up to 5000 groups
     * fetched from the current client and no filter is applied. An empty list becomes the filter
     * "none". Otherwise the last URI segments are joined into a comma-separated filter.
     */
    public GroupsData groups;
    /**
     * Requested mode for this run. It is compared with the mode stored by the previous successful
     * download to decide whether groups, orders and measure points must restart from sequence
     * number 0. After commit it is stored as the new previous mode.
     */
    public boolean fullSync;

    /**
     * The context is cast to App, so it must be the application object; any other Context fails
     * with a ClassCastException. The Android ID read through its content resolver goes to the base
     * class together with the device name. The app database's inject receives this instance before
     * the selection fields are assigned.
     */
    public SyncManagerImpl(Context context, GroupsData groups, OrderListData orders, boolean fullSync, String deviceName) {
        super(deviceName, AndroidUtils.getAndroidId(context.getContentResolver()));
        App app = (App) context;
        app.getAppDatabase().inject(this);
        this.groups = groups;
        this.orderList = orders;
        this.fullSync = fullSync;
    }

    /**
     * Tries each configured client in order until one completes the whole upload-then-download
     * sequence; a client whose parallelism count is 0 is skipped. Only a completed client triggers
     * the cache rebuild and infrastructure refresh afterwards. A DataException ends the run
     * quietly after listeners are cleared. Any other failure moves on to the next client, and if
     * none succeeds the last failure is rethrown unchecked. The lint suppression covers the
     * synchronous SharedPreferences commit.
     */
    @SuppressLint("ApplySharedPref")
    @Override
    public void doSync() {
        try {
            ConnectionSource cs = persistenceManager.getHelper().getConnectionSource();
            // One read-write connection is passed to both passes. The UPDATE_METERS and
            // SYNC_FROM_SERVER savepoints are both set on this connection.
            DatabaseConnection connection = cs.getReadWriteConnection(null);

            // the pending order executions are added to the progress
            int orderExecutionCount = (int) persistenceManager.getTypedDao(OrderExecution.class).countOf();

            // When any executions are pending, one extra step is reserved on top of them; with 3
            // pending the count becomes 4. Zero stays zero, and syncOrderExecutions then does
            // nothing.
            if (orderExecutionCount > 0) {
                orderExecutionCount = orderExecutionCount + 1;
            }

            // The 24 matches the fixed advance calls of the two passes: 10 in syncToServer and 14
            // in syncFromServer. The rest comes from orderExecutionCount. For example, with 3
            // pending executions the total is 24 + 4 = 28.
            SyncSession.ProgressTracker progress = new SyncSession.ProgressTracker(24 + orderExecutionCount);
            currentRequest.setProgress(progress);

            // Checked once, before any client is tried. Without a network the CommandException
            // reaches the outer catch and leaves through sneakyThrow.
            if (!NetworkUtils.isNetworkConnected(App.getInstance())) {
                throw new CommandException("No network connectivity available");
            }

            Version serverVersion;

            // Keeps the failure of the most recent client. It is reset to null on success, so the
            // final check throws only when no client finished.
            Exception lastException = null;

            // True after the loop only when some client reached the break, because the catch
            // clears it for every failed client.
            boolean success = false;

            for (ServerApi api : syncClients) {

                AppLog.logDebug("SyncManagerImpl", "Connecting using: " + api.toString());

                // The client's parallelism value is reused as the attempt count for every retried
                // step of this run; 0 excludes the client from syncing.
                int totalRetries = getClientParallelism(api);

                if (totalRetries == 0) {
                    continue;
                }

                try {
                    // Both caches are reset at the start of every client attempt, not once per
                    // run.
                    if (meterRepository != null){
                        meterRepository.reset();
                    }

                    infrastructureProvider.reset();

                    // Set before the work begins; any exception below turns it back to false in
                    // the catch.
                    success = true;

                    // Called first for each client, with the same request object that every later
                    // step of this attempt passes to it.
                    api.sync(currentRequest);

                    // The returned version gates most later steps through Version.compareTo. For
                    // example, a 1.6.0 server gets stock meters (from 1.4.0) but not
                    // infrastructures (from 1.6.2).
                    serverVersion = checkServerVersion(api, currentRequest);

                    // Stored before any data moves, so it holds this client's version even if a
                    // later step fails.
                    persistenceManager.setSecureString("ready_manager_api_version", serverVersion.toString());

                    // Null is the default passed here, so the token may be null when none is
                    // stored; it is handed on to the device-name fetch unchanged.
                    String token = persistenceManager.getSecureString("server_token", null);

                    // Runs before any savepoint, so the stored device name is kept even if the
                    // upload or download fails afterwards.
                    syncMobileDeviceName(api,token);


                    // License data is fetched and applied before any upload or download, so
                    // feature flags, fingerprints and lookup tables are current for the rest of
                    // the run. The returned record is not needed here.
                    syncLicense(api);

                    // Uploads run first; an exception here skips the download pass and every later
                    // step for this client.
                    syncToServer(api, connection, totalRetries, serverVersion, orderExecutionCount);

                    // The download pass runs only after every upload step has succeeded, and it
                    // sets its own savepoint on the shared connection.
                    syncFromServer(api, connection, totalRetries, serverVersion);

                    // remember the time of the last successful sync
                    if (persistenceManager != null) {
                        // The timestamp is written only after both passes succeed, into a private
                        // preferences file. commit blocks until the value is stored.
                        SharedPreferences schedulerPreferences = persistenceManager.getContext().getSharedPreferences("restsyncmanager", Context.MODE_PRIVATE);
                        schedulerPreferences.edit()
                                .putLong("last_successfull_sync_date", new Date().getTime())
                                .commit();
                    }

                    // Applied again after the download; syncLicense already applied it once
                    // earlier in this same attempt.
                    this.security.apply(this.persistenceManager);

                    // Success with sync from server!
                    if (meterRepository != null) {
                        // The repository receives the server version only after the run has
                        // completed for this client.
                        meterRepository.setServerApiVersion(serverVersion);
                    }

                    // Cleared so that a failure of an earlier client is not rethrown once a later
                    // client succeeds.
                    lastException = null;
                    break; // finished, break out of loop

                } catch (Exception ex) {
                    lastException = ex;
                    success = false;
                    // A DataException stops the whole run. Listeners are detached and the method
                    // returns without trying other clients, without post-sync processing and
                    // without rethrowing. The finally block still clears this client's cache
                    // before the return takes effect.
                    if (lastException instanceof DataException){
                        AppLog.logInfo("SyncManagerImpl", "Transfer cancelled, rolled back transaction");
                        if (currentRequest != null) {
                            currentRequest.clearListeners();
                        }
                        return;
                    } else {
                        // Other failures are only traced. The loop then moves to the next client,
                        // keeping lastException.
                        AppLog.logTrace("SyncManagerImpl", "Error under transfer, rolled back transaction: " + lastException.getMessage());
                    }
                } finally {
                    if (api != null) {
                        // Runs after success, after failure and on the early return alike, so each
                        // attempt ends with the client cache cleared.
                        api.clearCache();
                    }
                }


            }
            // post-sync processing
            if (success) {
                // Post-sync work runs once, after the loop, and only when a client finished.
                meterRepository.rebuildCache(orderExecutionManager);

                infrastructureProvider.refresh();
            }
            //finished with an exception?
            if (lastException != null){
                // Reached only when every tried client failed. If there are no clients, or all
                // have a count of 0, there is no exception and the method returns normally.
                throw lastException;
            }
        } catch (Throwable t) {
            // Checked exceptions, including the rethrown lastException, leave this method
            // unchanged although they are not declared.
            throw sneakyThrow(t);
        }
    }

    /**
     * Fetches up to 5000 orders, starting at 0, from the first client that answers. Each client
     * gets its parallelism count as attempts, and each attempt checks the server version first. A
     * null reply without an exception ends that client's attempts and moves on to the next client.
     * When no client yields a list, the last exception is rethrown, or a generic one if every
     * reply was null.
     */
    @Override
    public OrderListData getOrders(SyncSession.SyncTask syncSession) {
        try {
            OrderListData result = null;
            Exception lastException = null;
            for (ServerApi api : syncClients) {
                int totalRetries = getClientParallelism(api);
                // With a parallelism count of 0 this loop never runs, and the client contributes
                // neither a result nor an exception.
                for (int i = 0; i < totalRetries; i++) {
                    try {
                        checkServerVersion(api, syncSession);
                        result = api.fetchOrderList(syncSession, 0L, 5000);
                        // Leaves the attempt loop even when the reply was null; the check below
                        // then decides whether the next client is tried.
                        break;

                    } catch (Exception ex) {
                        lastException = ex;
                    }
                }
                if (result != null) {
                    break;
                }
            }
            if (result == null) {
                // lastException may come from an earlier client, because a later client that
                // answered null without an exception does not replace it.
                AppLog.logError("SyncManagerImpl", "Error getting order list, no more retries", lastException);
                if (lastException != null) {
                    throw lastException;
                }
                throw new Exception("Order list data returned from server was null");
            }
            return result;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Same client order, retry rule and failure handling as getOrders, but fetches up to 5000
     * groups from position 0. The download pass does not use this method; it calls fetchGroups on
     * its current client directly.
     */
    @Override
    public GroupsData getGroups(SyncSession.SyncTask syncSession) {
        try {
            GroupsData result = null;
            Exception lastException = null;
            for (ServerApi api : syncClients) {
                int totalRetries = getClientParallelism(api);
                for (int i = 0; i < totalRetries; i++) {
                    try {
                        checkServerVersion(api, syncSession);
                        result = api.fetchGroups(syncSession, 0L, 5000);
                        break;

                    } catch (Exception ex) {
                        lastException = ex;
                    }
                }
                if (result != null) {
                    break;
                }
            }
            if (result == null) {
                AppLog.logError("SyncManagerImpl", "Error getting groups, no more retries", lastException);
                if (lastException != null) {
                    throw lastException;
                }
                throw new Exception("Group data returned from server was null");
            }
            return result;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Runs syncLicense against the first client that answers. A successful call therefore also
     * stores the license flags, fingerprints and lookup tables, and applies the security settings.
     * Retries and failure reporting follow getOrders.
     */
    @Override
    public FeaturesData getFeatures(SyncSession.SyncTask syncSession) {
        try {
            FeaturesData result = null;
            Exception lastException = null;

            // syncLicense reads currentRequest, so it is seeded with this session when no sync has
            // set it. An existing request is kept, and the session is then used only for the
            // version check.
            if (currentRequest == null) {
                currentRequest = syncSession;
            }

            for (ServerApi api : syncClients) {
                int totalRetries = getClientParallelism(api);
                for (int i = 0; i < totalRetries; i++) {
                    try {
                        checkServerVersion(api, syncSession);
                        result = syncLicense(api);
                        break;

                    } catch (Exception ex) {
                        lastException = ex;
                    }
                }
                if (result != null) {
                    break;
                }
            }
            if (result == null) {
                AppLog.logError("SyncManagerImpl", "Error getting features, no more retries", lastException);
                if (lastException != null) {
                    throw lastException;
                }
                throw new Exception("Features data returned from server was null");
            }
            return result;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Downloads every entity type inside the SYNC_FROM_SERVER savepoint and decides per run
     * whether groups and measure points restart from sequence 0. Steps run in a fixed order, each
     * gated on the server version, and each returns the highest sequence number it saw. The
     * savepoint is committed only after all steps succeed, and only then are the new sequence
     * numbers and the full-sync flag stored. A failed pass rolls back and leaves the stored
     * positions untouched.
     */
    private void syncFromServer(ServerApi api, DatabaseConnection connection, int totalRetries, Version serverVersion) throws UnknownIdException, ApiStatusException, DataException, IOException, SQLException, ParseException {

        try {
            AppLog.logDebug("SyncManagerImpl", "Sync started to Mobile from Server");

            Savepoint savepoint = connection.setSavePoint("SYNC_FROM_SERVER");

            // The first of 14 advances in this pass. Each advance happens whether or not its step
            // runs, so the counter matches the fixed total set in doSync.
            currentRequest.getProgress().advance();
            currentRequest.setProgress(currentRequest.getProgress());

            try {
                boolean forceGroupSync;
                boolean forceOrderSync;

                // Mode recorded by the previous successful download; false when nothing has been
                // stored yet.
                boolean wasFullSync = persistenceManager.getBooleanOrDefault("delta_sync_full_sync", false);

                Dao<Group, Integer> daoGroup = persistenceManager.getTypedDao(Group.class);
                // Both maps are built before the selection is resolved, so the change checks
                // compare the selection with the database as it was at the start of the pass.
                ExistingObjectsMap<Group> existingGroups = new ExistingObjectsMap<Group>(daoGroup);

                Dao<Order, Integer> daoOrder = persistenceManager.getTypedDao(Order.class);
                ExistingObjectsMap<Order> existingOrders = new ExistingObjectsMap<Order>(daoOrder);

                // without a selection, the groups/orders are taken from the server
                String groupFilter = "";

                // Three cases. Null fetches up to 5000 groups from this client and leaves the
                // filter empty. A non-empty selection becomes a comma list of last URI segments,
                // for example "7,9" for two groups whose segments are 7 and 9. An empty selection
                // becomes the literal "none".
                if (groups == null) {
                    groups = api.fetchGroups(currentRequest, 0, 5000);
                } else if (groups.getItems().size() > 0) {
                    groupFilter = joinGroupUris(groups);
                } else {
                    groupFilter = "none";
                }

                String orderFilter = "";

                if (orderList == null) {

                    // A null order selection is fetched only when security is on and the server is
                    // at least 1.5.0. getOrders walks all clients, not only the current one.
                    // Otherwise an empty list is created, so the change check below gets a
                    // non-null list.
                    if (isSecureAndAtLeast150(serverVersion)) {
                        orderList = getOrders(currentRequest);
                    }
                    else {
                        orderList = new OrderListData();
                        orderList.orders = new ArrayList<>();
                    }
                } else if (orderList.getItems().size() > 0) {
                    // Each order id is reduced to its last segment before joining, as joinOrderIds
                    // shows.
                    orderFilter = joinOrderIds(orderList);
                } else {
                    orderFilter = "none";
                }

                // decide whether groups/orders need a full sync
                if (!wasFullSync && !fullSync) {
                    AppLog.logDebug("SyncManagerImpl", "We are going from group/order sync to group/order sync, we must check if selected groups/orders has changed.");
                    // Each check reports a change when the stored count differs from the selection
                    // or a selected item is missing locally.
                    forceGroupSync = hasGroupChanges(existingGroups, groups);
                    forceOrderSync = hasOrderChanges(existingOrders, orderList);
                } else if (!wasFullSync) {
                    AppLog.logDebug("SyncManagerImpl", "We are going from group sync to full sync, we must perform a full sync.");
                    forceGroupSync = true;
                    forceOrderSync = true;
                } else if (fullSync) {
                    AppLog.logDebug("SyncManagerImpl", "We are going from full sync to full sync, we can run normal delta sync.");
                    forceGroupSync = false;
                    forceOrderSync = false;
                } else {
                    AppLog.logDebug("SyncManagerImpl", "We are going from full sync to group/order sync, we must perform a full sync.");
                    forceGroupSync = true;
                    forceOrderSync = true;
                }

                AppLog.logDebug("SyncManagerImpl", String.format(Locale.getDefault(), "Forcing a full sync groups: %s and orders: %s", forceGroupSync, forceOrderSync));

                // The requested mode is kept so that the value written after commit is the one in
                // force at the start of this pass.
                boolean newFullSync = fullSync;

                // last synced sequence numbers
                long groupSeqNo = forceGroupSync ? 0L : persistenceManager.getLong("delta_sync_update_seq_no_groups", 0L);
                // Measure points restart at 0 when either groups or orders are forced, because
                // their operation receives both filters. Otherwise they resume from the stored
                // number.
                long measurePointSeqNo = !forceGroupSync && !forceOrderSync ? persistenceManager.getLong("delta_sync_update_seq_no_measure_points", 0L) : 0L;
                // Orders always start at 0 here, and syncOrders is also called with 0. After
                // commit the stored value is what that step returned, or 0 when the step was
                // skipped.
                long orderExecutionSeqNo = 0;
                // The remaining positions are read from storage whatever the force flags are, so a
                // group or order restart does not reset them.
                long stockMeterSeqNo = persistenceManager.getLong("delta_sync_update_seq_no_stock_meters", 0L);
                long orderCommandOptionSeqNo = persistenceManager.getLong("delta_sync_update_seq_no_command_options", 0L);
                long orderCommandStatusSeqNo = persistenceManager.getLong("DELTA_SYNC_UPDATE_SEQ_NO_ORDER_COMMAND_STATUSES", 0L);
                long frequencyLicenseSeqNo = persistenceManager.getLong("delta_sync_update_seq_no_frequency_licenses", 0L);
                long gatewaySeqNo = persistenceManager.getLong("delta_sync_update_seq_no_gateway", 0L);
                long infrastructureSeqNo = persistenceManager.getLong("DELTA_SYNC_UPDATE_SEQ_NO_INFRASTRUCTURES", 0L);
                long mtuConfigurationSeqNo = persistenceManager.getLong("delta_sync_update_seq_no_mtu_configurations", 0L);
                long meterDataPointIdentificationSeqNo = persistenceManager.getLong("delta_sync_update_seq_no_meter_gateway_relations", 0L);
                long mtuMeterMapSeqNo = persistenceManager.getLong("delta_sync_update_seq_no_mtu_meter_map", 0L);
                // One cipher instance is shared by every download operation in this pass.
                StringCipher cipher = persistenceManager.getCipher();

                currentRequest.getProgress().advance();

                // Gateways need a 1.2.5 server. setProgress is called only when the step runs, so
                // a skipped step advances the counter without publishing.
                if (serverVersion.compareTo(new Version("1.2.5")) >= 0) {
                    currentRequest.setProgress(currentRequest.getProgress());
                    gatewaySeqNo = syncGateways(api, cipher, totalRetries, gatewaySeqNo);
                }

                currentRequest.getProgress().advance();
                currentRequest.setProgress(currentRequest.getProgress());

                AppLog.logInfo("SyncManagerImpl", "Started sync of groups");
                AppLog.logInfo("SyncManagerImpl", "Fetched existing groups: " + existingGroups.size());

                // All attempts share existingGroups and the pass-wide savepoint. A failing final
                // attempt rethrows, which rolls back the whole pass in the catch below.
                for (int i = 0; i < totalRetries; i++) {

                    try {
                        // The anonymous subclass replaces server paging with the resolved
                        // selection. The references are the URIs of the groups in the groups
                        // field, and the items are that same object, whatever from and max are.
                        DeltaSyncOperation<Group, GroupData, GroupsData> operation = new GroupSyncOperation(
                                currentRequest,
                                persistenceManager,
                                api,
                                cipher,
                                existingGroups,
                                groupSeqNo) {
                            @Override
                            protected DeltaSyncReferencesData fetchReferences(long from, int max) {
                                DeltaSyncReferencesData result = new DeltaSyncReferencesData();
                                result.uriList = new ArrayList<>();
                                for (GroupData data : SyncManagerImpl.this.groups.getItems()) {
                                    result.uriList.add(data.uri);
                                }
                                return result;
                            }

                            @Override
                            protected GroupsData fetchItems(long from, int max) {

                                return SyncManagerImpl.this.groups;
                            }
                        };
                        operation.execute();
                        // The highest sequence number seen replaces the starting one, but it is
                        // persisted only after the final commit.
                        groupSeqNo = operation.getMaxSeqNo();

                        AppLog.logInfo("SyncManagerImpl", "Finished with sync of groups");

                        break; // success, don't retry

                    } catch (Exception ex) {
                        if (i == totalRetries - 1) {
                            AppLog.logVerbose("SyncManagerImpl", "Error when syncing Groups, no more retries");
                            throw ex;
                        } else {
                            AppLog.logVerbose("SyncManagerImpl", "Error when syncing Groups, will retry");
                        }
                    }
                }

                currentRequest.getProgress().advance();
                currentRequest.setProgress(currentRequest.getProgress());

                AppLog.logInfo("SyncManagerImpl", "Started sync of Measure Points");

                // A second group map is built here, after the group step, instead of reusing
                // existingGroups from the start of the pass.
                Dao<MeasurePoint, Integer> daoMeasurePoint = persistenceManager.getTypedDao(MeasurePoint.class);
                ExistingObjectsMap<MeasurePoint> existingMeasurePoints = new ExistingObjectsMap<MeasurePoint>(daoMeasurePoint);

                Dao<Customer, Integer> daoCustomer = persistenceManager.getTypedDao(Customer.class);
                ExistingObjectsMap<Customer> existingCustomers = new ExistingObjectsMap<Customer>(daoCustomer);

                Dao<Location, Integer> daoLocation = persistenceManager.getTypedDao(Location.class);
                ExistingObjectsMap<Location> existingLocations = new ExistingObjectsMap<Location>(daoLocation);

                Dao<Meter, Integer> daoMeter = persistenceManager.getTypedDao(Meter.class);
                ExistingObjectsMap<Meter> existingMeters = new ExistingObjectsMap<Meter>(daoMeter);
                // Meters are looked up three ways: by sync id for all meters, by sync id for
                // meters without a measure point, and by measure point id for mapped meters.
                ExistingObjectsMap<Meter> existingUnmappedMeters = loadUnmappedMeterSyncInfo();
                ExistingObjectsMap<Meter> existingMeterbyMeasurepPoint = loadMeterSyncInfoByMeasurePoint();

                Dao<Group, Integer> daoGroupMp = persistenceManager.getTypedDao(Group.class);
                ExistingObjectsMap<Group> existingGroupsMp = new ExistingObjectsMap<Group>(daoGroupMp);

                for (int i = 0; i < totalRetries; i++) {
                    try {
                        // Both filters are passed on. An empty string means no selection was
                        // given, and "none" means the selection was empty.
                        DeltaSyncOperation<MeasurePoint, MeasurePointData, MeasurePointsData> operation = new MeasurePointSync(
                                currentRequest,
                                persistenceManager,
                                api,
                                cipher,
                                existingMeasurePoints,
                                existingGroupsMp,
                                existingCustomers,
                                existingLocations,
                                existingMeters,
                                existingUnmappedMeters,
                                existingMeterbyMeasurepPoint,
                                measurePointSeqNo,
                                groupFilter,
                                orderFilter);
                        operation.execute();
                        measurePointSeqNo = operation.getMaxSeqNo();

                        AppLog.logInfo("SyncManagerImpl", "Finished with sync of Measure Points");

                        break; // success, don't retry

                    } catch (Exception ex) {
                        if (i == totalRetries - 1) {
                            AppLog.logVerbose("SyncManagerImpl", "Error when syncing Measure Points, no more retries");
                            throw ex;
                        } else {
                            AppLog.logVerbose("SyncManagerImpl", "Error when syncing Measure Points, will retry");
                        }
                    }
                }

                currentRequest.getProgress().advance();

                // Stock meters need 1.4.0. The unmapped and mapped meter maps are queried only
                // here, after the measure point step has run.
                if (serverVersion.compareTo(new Version("1.4.0")) >= 0) {
                    currentRequest.setProgress(currentRequest.getProgress());
                    AppLog.logInfo("SyncManagerImpl", "Started sync of Stock meters");


                    ExistingObjectsMap<Meter> unmappedStockMeters = loadUnmappedMeterSyncInfo();
                    ExistingObjectsMap<Meter> mappedStockMeters = loadMappedMeterSyncInfo();

                    for (int i = 0; i < totalRetries; i++) {
                        try {
                            DeltaSyncOperation<Meter, MeterData, MetersData> operation = new MeterSyncOperation(
                                    currentRequest,
                                    persistenceManager,
                                    api,
                                    cipher,
                                    unmappedStockMeters,
                                    mappedStockMeters,
                                    stockMeterSeqNo);

                            operation.execute();
                            stockMeterSeqNo = operation.getMaxSeqNo();

                            AppLog.logInfo("SyncManagerImpl", "Finished with sync of Stock meters");

                            break; // success, don't retry

                        } catch (Exception ex) {
                            if (i == totalRetries - 1) {
                                AppLog.logVerbose("SyncManagerImpl", "Error when syncing Stock meters, no more retries");
                                throw ex;
                            } else {
                                AppLog.logVerbose("SyncManagerImpl", "Error when syncing Stock meters, will retry");
                            }
                        }
                    }
                }

                currentRequest.getProgress().advance();

                // Frequency licenses, command options, orders and command statuses all require
                // security to be enabled and a 1.5.0 server.
                if (isSecureAndAtLeast150(serverVersion)) {
                    currentRequest.setProgress(currentRequest.getProgress());
                    frequencyLicenseSeqNo = syncFrequencyLicenses(api, cipher, totalRetries, frequencyLicenseSeqNo);
                }

                currentRequest.getProgress().advance();

                // Meter update packages need 1.3.0. The helper returns nothing, so no position is
                // stored for them.
                if (serverVersion.compareTo(new Version("1.3.0")) >= 0) {
                    currentRequest.setProgress(currentRequest.getProgress());
                    this.syncMeterUpdatePackages(api, cipher, totalRetries);
                }

                currentRequest.getProgress().advance();

                if (isSecureAndAtLeast150(serverVersion)) {
                    currentRequest.setProgress(currentRequest.getProgress());
                    // The operation class depends on the server version, split at 1.7.3 inside
                    // syncOrderCommandOptions.
                    orderCommandOptionSeqNo = syncOrderCommandOptions(api, totalRetries, orderCommandOptionSeqNo, cipher, serverVersion);
                }

                currentRequest.getProgress().advance();

                if (isSecureAndAtLeast150(serverVersion)) {
                    currentRequest.setProgress(currentRequest.getProgress());
                    // Orders are requested from 0 with the order filter; syncOrders picks the V1
                    // or V2 operation.
                    orderExecutionSeqNo = syncOrders(api, totalRetries, existingOrders, orderFilter, 0L, cipher, serverVersion);
                }

                currentRequest.getProgress().advance();

                if (isSecureAndAtLeast150(serverVersion)) {
                    currentRequest.setProgress(currentRequest.getProgress());
                    // Command statuses use the same order filter but resume from their own stored
                    // number.
                    orderCommandStatusSeqNo = syncOrderCommandStatuses(api, totalRetries, orderFilter, orderCommandStatusSeqNo, cipher);
                }

                currentRequest.getProgress().advance();

                if (serverVersion.compareTo(new Version("1.6.2")) >= 0) {
                    currentRequest.setProgress(currentRequest.getProgress());
                    // Infrastructures need a 1.6.2 server.
                    infrastructureSeqNo = syncInfrastructures(api, cipher, totalRetries, infrastructureSeqNo);
                }

                currentRequest.getProgress().advance();

                // The three MTU-related steps are gated on AppConfig.readerLibVersion rather than
                // a fixed version. Below it each step only logs, and its stored number is written
                // back unchanged.
                if (serverVersion.compareTo(AppConfig.readerLibVersion) >= 0) {
                    currentRequest.setProgress(currentRequest.getProgress());
                    mtuConfigurationSeqNo = this.syncMtuConfigurations(api, cipher, totalRetries, mtuConfigurationSeqNo);
                } else {
                    AppLog.logDebug("SyncManagerImpl", "Sync of MTU Configurations are not supported by server");
                }


                currentRequest.getProgress().advance();

                if (serverVersion.compareTo(AppConfig.readerLibVersion) >= 0) {
                    currentRequest.setProgress(currentRequest.getProgress());
                    meterDataPointIdentificationSeqNo = this.syncMeterDataPointIdentifications(api, cipher, totalRetries, meterDataPointIdentificationSeqNo);
                } else {
                    AppLog.logDebug("SyncManagerImpl", "Sync of MeterDataPointSelvomexUniqueIdentifications are not supported by server");
                }

                currentRequest.getProgress().advance();

                if (serverVersion.compareTo(AppConfig.readerLibVersion) >= 0) {
                    currentRequest.setProgress(currentRequest.getProgress());
                    mtuMeterMapSeqNo = this.syncMtuMeterMaps(api, cipher, totalRetries, mtuMeterMapSeqNo);
                } else {
                    AppLog.logDebug("SyncManagerImpl", "Sync of MtuMeterMaps are not supported by server");
                }

                currentRequest.setProgress(currentRequest.getProgress());

                AppLog.logInfo("SyncManagerImpl", "Started commit to DB");

                // The commit comes before the positions are stored. A failure between the two
                // leaves the old positions, and the next run asks again for rows already saved.
                connection.commit(savepoint);

                AppLog.logInfo("SyncManagerImpl", "Finished commit to DB");

                // Each position is written back even for skipped steps, which still hold the value
                // read at the start. Orders are the exception: they fall back to 0.
                persistenceManager.setLong("delta_sync_update_seq_no_groups", groupSeqNo);

                persistenceManager.setLong("delta_sync_update_seq_no_measure_points", measurePointSeqNo);

                persistenceManager.setLong("delta_sync_update_seq_no_stock_meters", stockMeterSeqNo);

                persistenceManager.setLong("delta_sync_update_seq_no_gateway", gatewaySeqNo);

                persistenceManager.setLong("delta_sync_update_seq_no_frequency_licenses", frequencyLicenseSeqNo);

                persistenceManager.setLong("delta_sync_update_seq_no_command_options", orderCommandOptionSeqNo);

                persistenceManager.setLong("DELTA_SYNC_UPDATE_SEQ_NO_ORDERS", orderExecutionSeqNo);

                persistenceManager.setLong("DELTA_SYNC_UPDATE_SEQ_NO_ORDER_COMMAND_STATUSES", orderCommandStatusSeqNo);

                persistenceManager.setLong("DELTA_SYNC_UPDATE_SEQ_NO_INFRASTRUCTURES", infrastructureSeqNo);

                persistenceManager.setLong("delta_sync_update_seq_no_mtu_configurations", mtuConfigurationSeqNo);

                persistenceManager.setLong("delta_sync_update_seq_no_meter_gateway_relations", meterDataPointIdentificationSeqNo);

                persistenceManager.setLong("delta_sync_update_seq_no_mtu_meter_map", mtuMeterMapSeqNo);

                // Stored last, so the next run compares its requested mode against this run's
                // mode.
                persistenceManager.setBoolean("delta_sync_full_sync", newFullSync);

                AppLog.logDebug("SyncManagerImpl", "Sync to Mobile from Server done");

            } catch (Exception ex) {
                // Any failure in the pass, including the final attempt of a step, rolls back
                // everything since the savepoint. The exception is then rethrown to doSync, which
                // handles it for the current client.
                AppLog.logError("SyncManagerImpl", "Synchronization failed, rolling back: " + ex, ex);
                connection.rollback(savepoint);
                throw ex;
            }
        }
        catch (Throwable t){
            throw sneakyThrow(t);
        }
    }


    /**
     * Runs the gateway delta operation up to totalRetries times, starting at supportSeqNo, and
     * returns the highest sequence number seen. The existing-gateway map is built once and shared
     * by all attempts. With a count of 0 or less nothing runs, and the input number comes back
     * unchanged.
     */
    private long syncGateways(ServerApi api, StringCipher cipher, int totalRetries, long supportSeqNo) throws UnknownIdException, ApiStatusException, DataException, SQLException {
        Dao<Gateway, Integer> dao;

        AppLog.logInfo("SyncManagerImpl", "Started sync of Gateways");

        dao = persistenceManager.getTypedDao(Gateway.class);
        ExistingObjectsMap<Gateway> existingGateways = new ExistingObjectsMap<Gateway>(dao);

        for (int i = 0; i < totalRetries; i++) {
            try {
                DeltaSyncOperation<Gateway, GatewayData, GatewaysData> operation = new GatewaySyncOperation(
                        currentRequest,
                        persistenceManager,
                        api,
                        cipher,
                        existingGateways,
                        supportSeqNo);
                operation.execute();
                supportSeqNo = operation.getMaxSeqNo();

                AppLog.logInfo("SyncManagerImpl", "Finished with sync of Gateways");

                break; // success, don't retry

            } catch (Exception ex) {
                // Only the final attempt rethrows. Earlier failures are logged and retried from
                // the same start number, because supportSeqNo changes only on success.
                if (i == totalRetries - 1) {
                    AppLog.logVerbose("SyncManagerImpl", "Error when syncing Gateways, no more retries");
                    throw ex;
                } else {
                    AppLog.logVerbose("SyncManagerImpl", "Error when syncing Gateways, will retry");
                }
            }
        }

        return supportSeqNo;
    }

    /**
     * Same pattern as syncGateways for infrastructures: the map is built once, up to totalRetries
     * attempts are made from supportSeqNo, and the highest sequence number seen is returned.
     */
    private long syncInfrastructures(ServerApi api, StringCipher cipher, int totalRetries, long supportSeqNo) throws UnknownIdException, ApiStatusException, DataException, SQLException {
        Dao<Infrastructure, Integer> dao;

        AppLog.logInfo("SyncManagerImpl", "Started sync of Infrastructures");

        dao = persistenceManager.getTypedDao(Infrastructure.class);
        ExistingObjectsMap<Infrastructure> existingInfrastrutures = new ExistingObjectsMap<Infrastructure>(dao);

        for (int i = 0; i < totalRetries; i++) {
            try {
                DeltaSyncOperation<Infrastructure, InfrastructureData, InfrastructuresData> operation = new InfrastructureSyncOperation(
                        currentRequest,
                        persistenceManager,
                        api,
                        cipher,
                        existingInfrastrutures,
                        supportSeqNo);
                operation.execute();
                supportSeqNo = operation.getMaxSeqNo();

                AppLog.logInfo("SyncManagerImpl", "Finished with sync of Infrastructures");

                break; // success, don't retry

            } catch (Exception ex) {
                if (i == totalRetries - 1) {
                    AppLog.logVerbose("SyncManagerImpl", "Error when syncing Infrastructures, no more retries");
                    throw ex;
                } else {
                    AppLog.logVerbose("SyncManagerImpl", "Error when syncing Infrastructures, will retry");
                }
            }
        }

        return supportSeqNo;
    }

    /**
     * Same retry pattern for meter data point identifications. The map over that table is built
     * once before the loop, and the method returns the successful attempt's highest sequence
     * number or the input when no attempt runs.
     */
    private long syncMeterDataPointIdentifications(ServerApi api, StringCipher cipher, int totalRetries, long supportSeqNo) throws UnknownIdException, ApiStatusException, DataException, SQLException {
        Dao<MeterDataPointSelvomexUniqueIdentification, Integer> dao;

        AppLog.logInfo("SyncManagerImpl", "Started sync of MeterDataPointSelvomexUniqueIdentification");

        dao = persistenceManager.getTypedDao(MeterDataPointSelvomexUniqueIdentification.class);
        ExistingObjectsMap<MeterDataPointSelvomexUniqueIdentification> existingMeterDataPointIdentifications = new ExistingObjectsMap<MeterDataPointSelvomexUniqueIdentification>(dao);

        for (int i = 0; i < totalRetries; i++) {
            try {
                DeltaSyncOperation<MeterDataPointSelvomexUniqueIdentification, MeterDataPointSelvomexUniqueIdentificationData, MeterDataPointSelvomexUniqueIdentificationsData> operation = new MeterIdentificationSyncOperation(
                        currentRequest,
                        persistenceManager,
                        api,
                        cipher,
                        existingMeterDataPointIdentifications,
                        supportSeqNo);
                operation.execute();
                supportSeqNo = operation.getMaxSeqNo();

                AppLog.logInfo("SyncManagerImpl", "Finished with sync of MeterDataPointSelvomexUniqueIdentification");

                break; // success, don't retry

            } catch (Exception ex) {
                if (i == totalRetries - 1) {
                    AppLog.logVerbose("SyncManagerImpl", "Error when syncing MeterDataPointSelvomexUniqueIdentification, no more retries");
                    throw ex;
                } else {
                    AppLog.logVerbose("SyncManagerImpl", "Error when syncing MeterDataPointSelvomexUniqueIdentification, will retry");
                }
            }
        }

        return supportSeqNo;
    }

    /**
     * Same retry pattern for MTU-to-meter mappings, with the existing-object map built once and
     * shared by every attempt.
     */
    private long syncMtuMeterMaps(ServerApi api, StringCipher cipher, int totalRetries, long supportSeqNo) throws UnknownIdException, ApiStatusException, DataException, SQLException {
        Dao<MtuMeterMap, Integer> dao;

        AppLog.logInfo("SyncManagerImpl", "Started sync of MtuMeterMap");

        dao = persistenceManager.getTypedDao(MtuMeterMap.class);
        ExistingObjectsMap<MtuMeterMap> existingMtuMeterMaps = new ExistingObjectsMap<MtuMeterMap>(dao);

        for (int i = 0; i < totalRetries; i++) {
            try {
                DeltaSyncOperation<MtuMeterMap, MtuMeterMapData, MtuMeterMapsData> operation = new MtuMeterMapSyncOperation(
                        currentRequest,
                        persistenceManager,
                        api,
                        cipher,
                        existingMtuMeterMaps,
                        supportSeqNo);
                operation.execute();
                supportSeqNo = operation.getMaxSeqNo();

                AppLog.logInfo("SyncManagerImpl", "Finished with sync of MtuMeterMap");

                break; // success, don't retry

            } catch (Exception ex) {
                if (i == totalRetries - 1) {
                    AppLog.logVerbose("SyncManagerImpl", "Error when syncing MtuMeterMap, no more retries");
                    throw ex;
                } else {
                    AppLog.logVerbose("SyncManagerImpl", "Error when syncing MtuMeterMap, will retry");
                }
            }
        }

        return supportSeqNo;
    }

    /**
     * Unlike the other download helpers, the DAO and existing-object map are created inside the
     * loop, so every retry starts with a map built from the table as it is at that moment.
     */
    private long syncMtuConfigurations(ServerApi api, StringCipher cipher, int totalRetries, long supportSeqNo) throws UnknownIdException, ApiStatusException, DataException, SQLException {
        Dao<MTUConfiguration, Integer> dao;

        AppLog.logInfo("SyncManagerImpl", "Started sync of MTUConfiguration");

        for (int i = 0; i < totalRetries; i++) {
            dao = persistenceManager.getTypedDao(MTUConfiguration.class);
            ExistingObjectsMap<MTUConfiguration> existingSupportCases = new ExistingObjectsMap<MTUConfiguration>(dao);

            try {
                DeltaSyncOperation<MTUConfiguration, MTUConfigurationData, MTUConfigurationsData> operation = new MTUConfigurationSyncOperation(
                        currentRequest,
                        persistenceManager,
                        api,
                        cipher,
                        existingSupportCases,
                        supportSeqNo);
                operation.execute();
                supportSeqNo = operation.getMaxSeqNo();

                AppLog.logInfo("SyncManagerImpl", "Finished with sync of MTUConfiguration");

                break; // success, don't retry

            } catch (Exception ex) {
                if (i == totalRetries - 1) {
                    AppLog.logVerbose("SyncManagerImpl", "Error when syncing MTUConfiguration, no more retries");
                    throw ex;
                } else {
                    AppLog.logVerbose("SyncManagerImpl", "Error when syncing MTUConfiguration, will retry");
                }
            }
        }

        return supportSeqNo;
    }

    /**
     * Stores the device name and also sets it on the current task. It runs outside any savepoint,
     * so a later failure does not undo it.
     */
    private void syncMobileDeviceName(ServerApi api, String token) {

        // The token read in doSync is passed unchanged. The name from the reply is written to
        // secure storage and set on the request.
        MobileDeviceData mobileDeviceData = api.fetchMobileDevice(currentRequest, token);

        AppLog.logInfo("SyncManagerImpl", String.format("Mobile device name from server: %s", mobileDeviceData.deviceName));

        persistenceManager.setSecureString("device_name", mobileDeviceData.deviceName);
        currentRequest.setDeviceName(mobileDeviceData.deviceName);
    }

    private long syncFrequencyLicenses(ServerApi api, StringCipher cipher, int totalRetries, long frequencyLicenseSeqNo) throws UnknownIdException, ApiStatusException, DataException, SQLException {
        Dao<FrequencyLicense, Integer> dao;

        AppLog.logInfo("SyncManagerImpl", "Started sync of FrequencyLicenses");

        dao = persistenceManager.getTypedDao(FrequencyLicense.class);
        ExistingObjectsMap<FrequencyLicense> existingFrequencyLicenses = new ExistingObjectsMap<FrequencyLicense>(dao);

        for (int i = 0; i < totalRetries; i++) {
            try {
                DeltaSyncOperation<FrequencyLicense, FrequencyLicenseData, FrequencyLicensesData> operation = new FrequencyLicenseSyncOperation(
                        currentRequest,
                        persistenceManager,
                        api,
                        cipher,
                        existingFrequencyLicenses,
                        frequencyLicenseSeqNo);
                operation.execute();
                frequencyLicenseSeqNo = operation.getMaxSeqNo();

                AppLog.logInfo("SyncManagerImpl", "Finished with sync of FrequencyLicenses");

                break; // success, don't retry

            } catch (Exception ex) {
                if (i == totalRetries - 1) {
                    AppLog.logVerbose("SyncManagerImpl", "Error when syncing FrequencyLicenses, no more retries");
                    throw ex;
                } else {
                    AppLog.logVerbose("SyncManagerImpl", "Error when syncing FrequencyLicenses, will retry");
                }
            }
        }

        return frequencyLicenseSeqNo;
    }

    /**
     * Fetches the feature record once and mirrors it into secure storage: flags as text via
     * String.valueOf, unit names as sent, and fingerprints only when non-empty. For each of three
     * lookup tables it takes the table from the reply or from a bundled resource, writes it to a
     * fixed file name, and loads that file into deviceTableFactory, registerTable or
     * registerTableIndex. The security settings are then applied and the record is returned for
     * getFeatures.
     */
    private FeaturesData syncLicense(ServerApi api) throws ApiStatusException, IOException {
        AppLog.logInfo("SyncManagerImpl", "Started sync of License information");

        FeaturesData data = api.fetchFeatures(currentRequest);

        persistenceManager.setSecureString("license_logger_readings_enabled",
                String.valueOf(data.loggerReadingsEnabled));
        persistenceManager.setSecureString("license_meter_readings_enabled",
                String.valueOf(data.meterReadingsEnabled));
        persistenceManager.setSecureString("license_repeater_pairing_enabled",
                String.valueOf(data.repeaterPairingEnabled));
        persistenceManager.setSecureString("license_preferred_energy_unit",
                data.fixedUnits.preferredEnergyUnit);
        persistenceManager.setSecureString("license_preferred_volume_unit",
                data.fixedUnits.preferredVolumeUnit);
        persistenceManager.setSecureString("license_preferred_pressure_unit",
                data.fixedUnits.preferredPressureUnit);
        persistenceManager.setSecureString("license_preferred_temperature_unit",
                data.fixedUnits.preferredTemperatureUnit);
        persistenceManager.setSecureString("license_preferred_flow_unit",
                data.fixedUnits.preferredFlowUnit);
        persistenceManager.setSecureString("license_preferred_power_unit",
                data.fixedUnits.preferredPowerUnit);
        persistenceManager.setSecureString("license_preferred_mass_unit",
                data.fixedUnits.preferredMassUnit);
        persistenceManager.setSecureString("license_heat_cooling_disabled",
                String.valueOf(data.heatCoolingDisabled));
        persistenceManager.setSecureString("license_water_disabled",
                String.valueOf(data.waterReadingDisabled));
        persistenceManager.setSecureString("license_meter_exchange_enabled",
                String.valueOf(data.meterExchangeEnabled));
        persistenceManager.setSecureString("license_ami_enabled",
                String.valueOf(data.AMIEnabled));
        persistenceManager.setSecureString("license_amr_enabled",
                String.valueOf(data.AMREnabled));

        // An empty or missing thumbprint leaves the previously stored fingerprint in place instead
        // of clearing it; the router thumbprint below follows the same rule.
        if (data.restCertificateThumbprints != null && data.restCertificateThumbprints.length() > 0) {
            persistenceManager.setSecureString("server_ssl_fingerprint",
                    data.restCertificateThumbprints);
        }

        if (data.routerCertificateThumbprints != null && data.routerCertificateThumbprints.length() > 0) {
            persistenceManager.setSecureString("ws_ssl_fingerprint",
                    data.routerCertificateThumbprints);
        }

        persistenceManager.setSecureString("radio_survey_url",
                String.valueOf(data.radioSurveyURL));
        persistenceManager.setSecureString("radio_survey_public_key_hashes",
                String.valueOf(data.radioSurveyPublicKeyHashes));
        persistenceManager.setSecureString("ready_manager_version",
                data.readyManagerVersion);

        // Blank or null info codes fall back to AppConfig.alarmNames, so this key is written on
        // every call.
        if (!TextUtils2.isNullOrBlank(data.highPriorityInfoCodes)) {
            persistenceManager.setSecureString("high_priority_info_codes",
                    data.highPriorityInfoCodes);
        } else {
            persistenceManager.setSecureString("high_priority_info_codes",
                    AppConfig.alarmNames);
        }


        // Parsed from the reported manager version. It gates all three server-supplied tables on
        // 1.18.0.0.
        Version readerManagerVersion = new Version(data.readyManagerVersion);

        // Check for device table data

        if (!TextUtils2.isNullOrBlank(data.deviceTable)
                && readerManagerVersion.compareTo(new Version("1.18.0.0")) >= 0) {
            //store the received device table
            FileResourceUtil.unpackAndStoreFile(data.deviceTable, data.deviceTableHash,
                    "device_table.json");
        } else {
            //use the embedded device table.

            AppLog.logDebug("SyncManagerImpl", "Using embedded 1.18 device table");

            // The bundled table is used when the reply has no device table or the manager is older
            // than 1.18.0.0. For example, a 1.17 manager gets the bundled file even if it sent a
            // table.
            FileResourceUtil.unpackAndStore("rm_1_18_deviceTable.json",
                    "device_table.json");
        }
        // The file is reopened by its stored name in either branch, so the factory reads whichever
        // table was just written.
        deviceTableFactory.setDeviceTable(FileResourceUtil.openInput("device_table.json"));

        // Check for logger register table data

        if (!TextUtils2.isNullOrBlank(data.loggerRegisterTable)
                && readerManagerVersion.compareTo(new Version("1.18.0.0")) >= 0) {
            //store the received logger table
            FileResourceUtil.unpackAndStoreFile(data.loggerRegisterTable, data.loggerRegisterTableHash,
                    "register_table.json");
        } else {
            //use the default logger register table.

            AppLog.logDebug("SyncManagerImpl", "Using default register table");

            // Register tables follow the same rule. The server copy, passed along with its hash,
            // is used only when the table is non-blank and the manager is at least 1.18.0.0.
            FileResourceUtil.unpackAndStore("default_logger_register_table.json",
                    "register_table.json");
        }
        // Loaded from the stored file after either branch, like the device table above.
        registerTable.load(FileResourceUtil.openInput("register_table.json"));

        // Check for logger device table data

        if (!TextUtils2.isNullOrBlank(data.loggerDeviceTable)
                && readerManagerVersion.compareTo(new Version("1.18.0.0")) >= 0) {
            //store the received logger table
            FileResourceUtil.unpackAndStoreFile(data.loggerDeviceTable, data.loggerDeviceTableHash,
                    "logger_device_table.json");
        } else {
            //use the default logger device table.

            AppLog.logDebug("SyncManagerImpl", "Using default register table");

            // The logger device table follows the same two conditions and falls back to its own
            // bundled resource.
            FileResourceUtil.unpackAndStore("default_logger_device_table.json",
                    "logger_device_table.json");
        }
        // The index is loaded last, after all three files are in place.
        registerTableIndex.load(FileResourceUtil.openInput("logger_device_table.json"));

        // Applied here as well, so getFeatures also leaves the security settings in effect.
        this.security.apply(this.persistenceManager);

        AppLog.logInfo("SyncManagerImpl", "Finished with sync of License information");

        return data;
    }

    /**
     * Downloads orders using the filter. It picks the older operation for servers before 1.7.3 and
     * the V2 operation otherwise; both receive the same arguments. The meter map is reloaded
     * inside each attempt, so a retry sees meters as they are at that moment. Returns the highest
     * sequence number of the successful attempt.
     */
    private long syncOrders(ServerApi api, int totalRetries, ExistingObjectsMap<Order> existingOrders, String orderIdFilter, long orderExecutionSeqNo, StringCipher cipher, Version serverVersion) throws UnknownIdException, ApiStatusException, DataException, SQLException {
        AppLog.logInfo("SyncManagerImpl", "Started sync of Orders from Manager");

        for (int i = 0; i < totalRetries; i++) {
            try {
                ExistingObjectsMap<Meter> existingMeters = loadMeterSyncInfo();

                DeltaSyncOperation operation;
                if (isVersionBefore173(serverVersion)) {
                    operation = new OrdersSyncOperation(
                            currentRequest,
                            persistenceManager,
                            api,
                            cipher,
                            existingOrders,
                            orderExecutionSeqNo,
                            orderIdFilter,
                            existingMeters);
                } else {
                     operation = new OrdersSyncOperationV2(
                            currentRequest,
                            persistenceManager,
                            api,
                            cipher,
                            existingOrders,
                            orderExecutionSeqNo,
                            orderIdFilter,
                            existingMeters);
                }

                operation.execute();
                orderExecutionSeqNo = operation.getMaxSeqNo();

                AppLog.logInfo("SyncManagerImpl", "Finished with sync of Orders from Manager");

                break; // success, don't retry

            } catch (Exception ex) {
                if (i == totalRetries - 1) {
                    AppLog.logVerbose("SyncManagerImpl", "Error when syncing Orders from Manager, no more retries: " + ex);
                    throw ex;
                } else {
                    AppLog.logVerbose("SyncManagerImpl", "Error when syncing Orders from Manager, will retry");
                }
            }
        }
        return orderExecutionSeqNo;
    }

    private long syncOrderCommandOptions(ServerApi api, int totalRetries, long orderCommandOptionSeqNo, StringCipher cipher, Version serverVersion) throws UnknownIdException, ApiStatusException, DataException, SQLException {
        AppLog.logInfo("SyncManagerImpl", "Started sync of Order Command options");

        // Command options are mapped once, with only id, sync id and version selected, and the
        // same map goes to every attempt.
        ExistingObjectsMap<OrderCommandOption> existingCommandOptions = loadOrderCommandOptionSyncInfo();

        for (int i = 0; i < totalRetries; i++) {
            try {
                DeltaSyncOperation operation;

                // Support backwards compatibility
                if (isVersionBefore173(serverVersion)) {
                    operation = new OrderCommandOptionSyncOperation(
                            currentRequest,
                            persistenceManager,
                            api,
                            cipher,
                            existingCommandOptions,
                            orderCommandOptionSeqNo);
                } else {
                    operation = new OrderCommandOptionV2SyncOperation(
                            currentRequest,
                            persistenceManager,
                            api,
                            cipher,
                            existingCommandOptions,
                            orderCommandOptionSeqNo);
                }
                operation.execute();
                orderCommandOptionSeqNo = operation.getMaxSeqNo();

                AppLog.logInfo("SyncManagerImpl", "Finished with sync of Order Command options");

                break; // success, don't retry

            } catch (Exception ex) {
                if (i == totalRetries - 1) {
                    AppLog.logVerbose("SyncManagerImpl", "Error when syncing Order Command options, no more retries");
                    throw ex;
                } else {
                    AppLog.logVerbose("SyncManagerImpl", "Error when syncing Order Command options, will retry");
                }
            }
        }
        return orderCommandOptionSeqNo;
    }

    private static boolean isVersionBefore173(Version serverVersion) {
        // Strictly below: a 1.7.3 server already takes the V2 path, while 1.7.2 takes the older
        // one.
        return serverVersion.compareTo(new Version("1.7.3")) < 0;
    }

    /**
     * No existing-object map is built for command statuses. The operation gets the order filter
     * and the start number, and the method returns its highest sequence number.
     */
    private long syncOrderCommandStatuses(ServerApi api, int totalRetries, String orderIdFilter, long orderCommandStatusSeqNo, StringCipher cipher) throws ApiStatusException, DataException, SQLException, ParseException {

        AppLog.logInfo("SyncManagerImpl", "Started sync of OrderCommandStatuses from Manager");

        for (int i = 0; i < totalRetries; i++) {
            try {
                OrderCommandStatusSyncOperation operation = new OrderCommandStatusSyncOperation(
                        currentRequest,
                        persistenceManager,
                        api,
                        cipher,
                        orderIdFilter,
                        orderCommandStatusSeqNo);

                operation.execute();
                orderCommandStatusSeqNo = operation.getMaxSeqNo();

                AppLog.logInfo("SyncManagerImpl", "Finished with sync of OrderCommandStatuses from Manager");

                break; // success, don't retry

            } catch (Exception ex) {
                if (i == totalRetries - 1) {
                    AppLog.logVerbose("SyncManagerImpl", "Error when syncing OrderCommandStatuses from Manager, no more retries");
                    throw ex;
                } else {
                    AppLog.logVerbose("SyncManagerImpl", "Error when syncing OrderCommandStatuses from Manager, will retry");
                }
            }
        }
        return orderCommandStatusSeqNo;
    }

    private boolean isSecureAndAtLeast150(Version serverVersion) {
        // Both conditions must hold: with security disabled, even a 1.6.0 server skips every step
        // guarded by this check.
        return security.isEnabled()
                && serverVersion.compareTo(new Version("1.5.0")) >= 0;
    }

    /**
     * Reports a change when the counts differ or when a selected group's last URI segment is
     * missing from the stored sync ids. Counts are compared first, so a selection {A, A} against
     * stored {A, B} is reported as unchanged. When both are empty the result is false.
     */
    private boolean hasGroupChanges(ExistingObjectsMap<Group> existingGroups, GroupsData groupList) {
        if (existingGroups.size() != groupList.getItems().size()) {
            return true;
        }

        List<String> existingGroupUris = new ArrayList<>();
        for (EntityMapEntry group : existingGroups.values()) {
            existingGroupUris.add(group.syncId);
        }

        for (GroupData groupToSync : groupList.getItems()) {
            String syncId = UrlBuilder.lastSegment(groupToSync.uri);
            if (!existingGroupUris.contains(syncId)) {
                // group changes
                return true;
            }
        }
        return false;
    }

    /**
     * Same rule as hasGroupChanges, but each selected orderId is compared unchanged, without
     * taking its last segment. Example: stored sync ids {5, 6} and selection {5, 7} have equal
     * counts, but 7 is missing, so the result is true.
     */
    private boolean hasOrderChanges(ExistingObjectsMap<Order> existingOrders, OrderListData orderList) {
        if (existingOrders.size() != orderList.getItems().size()) {
            return true;
        }

        List<String> existingOrderUris = new ArrayList<>();
        for (EntityMapEntry order : existingOrders.values()) {
            existingOrderUris.add(order.syncId);
        }

        for (OrderListItemData orderToSync : orderList.getItems()) {
            if (!existingOrderUris.contains(orderToSync.orderId)) {
                // order changes
                return true;
            }
        }
        return false;
    }

    /**
     * Builds the comma list used as the group filter, for example "7,9". An empty selection does
     * not reach this method, because the caller uses "none" instead.
     */
    private String joinGroupUris(GroupsData groups) {
        List<String> uris = new ArrayList<>();
        for (GroupData group : groups.getItems()) {
            uris.add(UrlBuilder.lastSegment(group.uri));
        }
        return TextUtils.join(",", uris);
    }

    /**
     * Takes the last segment of each orderId before joining, so order ids go into the filter in
     * the same short form as group URIs.
     */
    private String joinOrderIds(OrderListData orderList) {
        List<String> orderUris = new ArrayList<>();
        for (OrderListItemData order : orderList.getItems()) {
            orderUris.add(UrlBuilder.lastSegment(order.orderId));
        }
        return TextUtils.join(",", orderUris);
    }

    /**
     * Uploads local changes in a fixed order, each step in its own retry loop and several gated on
     * the server version. Meter modifications need 1.2.2, infrastructures 1.6.2, the MTU
     * configuration, change, identification and MTU-meter map uploads AppConfig.readerLibVersion,
     * and info codes 1.7.2. All ten advances happen whether or not their step runs. No savepoint
     * spans the whole upload; syncMeterModifications sets its own.
     */
    private void syncToServer(ServerApi api, DatabaseConnection connection, int totalRetries, Version serverVersion, int orderExecutionCount) throws UnknownIdException, ApiStatusException, DataException, IOException, SQLException, ParseException {
        AppLog.logDebug("SyncManagerImpl", "Sync started from Mobile to Server");

        currentRequest.getProgress().advance();
        currentRequest.setProgress(currentRequest.getProgress());

        if (serverVersion.compareTo(new Version("1.2.2")) >= 0) {
            syncMeterModifications(api, connection, totalRetries);
        }

        currentRequest.getProgress().advance();
        currentRequest.setProgress(currentRequest.getProgress());

        // Runs without a version gate and does nothing when no executions were pending.
        syncOrderExecutions(api, connection, totalRetries, orderExecutionCount);
        currentRequest.getProgress().advance();
        currentRequest.setProgress(currentRequest.getProgress());

        // Uses the same 1.7.3 split as the order download to choose the upload operation.
        this.syncOrdersFromApp(api, totalRetries, serverVersion);

        currentRequest.getProgress().advance();
        currentRequest.setProgress(currentRequest.getProgress());

        this.syncOrderCommandStatusesToManager(api, totalRetries);
        currentRequest.getProgress().advance();
        currentRequest.setProgress(currentRequest.getProgress());

        if (serverVersion.compareTo(new Version("1.6.2")) >= 0) {
            this.syncInfrastructuresFromApp(api, totalRetries);
        }
        currentRequest.getProgress().advance();
        currentRequest.setProgress(currentRequest.getProgress());

        if (serverVersion.compareTo(AppConfig.readerLibVersion) >= 0) {
            this.syncMtuConfigurationsFromApp(api, totalRetries);
        } else {
            AppLog.logDebug("SyncManagerImpl", "Sync of MTU Configurations are not supported by server");
        }
        currentRequest.getProgress().advance();
        currentRequest.setProgress(currentRequest.getProgress());

        if (serverVersion.compareTo(AppConfig.readerLibVersion) >= 0) {
            this.syncChangesFromApp(api, totalRetries);
        } else {
            AppLog.logDebug("SyncManagerImpl", "Sync of changes are not supported by server");
        }
        currentRequest.getProgress().advance();
        currentRequest.setProgress(currentRequest.getProgress());

        if (serverVersion.compareTo(AppConfig.readerLibVersion) >= 0) {
            this.syncMeterDataPointIdentificationsFromApp(api, totalRetries);
        } else {
            AppLog.logDebug("SyncManagerImpl", "Sync of MeterDataPointSelvomexUniqueIdentifications are not supported by server");
        }

        currentRequest.getProgress().advance();
        currentRequest.setProgress(currentRequest.getProgress());

        if (serverVersion.compareTo(AppConfig.readerLibVersion) >= 0) {
            this.syncMtuMeterMapsFromApp(api, totalRetries);
        } else {
            AppLog.logDebug("SyncManagerImpl", "Sync of MtuMeterMaps are not supported by server");
        }

        currentRequest.getProgress().advance();
        currentRequest.setProgress(currentRequest.getProgress());

        if (serverVersion.compareTo(new Version("1.7.2")) >= 0) {
            this.syncMtuInfoCodesFromApp(api, totalRetries);
        } else {
            AppLog.logDebug("SyncManagerImpl", "Sync of MTUInfoCodes are not supported by server");
        }

        AppLog.logDebug("SyncManagerImpl", "Sync from Mobile to Server done");
    }

    /**
     * Does nothing when no executions were pending. On success the stored info codes are cleared
     * and the tracker's current value is set to 100. The clearing is inside the try, so a failure
     * there also repeats the execution upload on the next attempt.
     */
    private void syncOrderExecutions(ServerApi api, DatabaseConnection connection, int totalRetries, int orderExecutionCount) throws DataException, IOException, SQLException {
        // Sync order executions
        if (orderExecutionCount > 0) {
            for (int i = 0; i < totalRetries; i++) {
                try {
                    AppLog.logInfo("SyncManagerImpl", "Started sync of orderExecutions");
                    new OrderExecutionSyncOperation(currentRequest, persistenceManager, api, connection).execute();
                    AppLog.logInfo("SyncManagerImpl", "Finished with sync of orderExecutions");

                    // clear the stored info codes once the order executions are synced
                    ConnectionSource cs = persistenceManager.getHelper().getConnectionSource();

                    // Clearing happens only after a successful upload, so stored info codes remain
                    // after a failed one.
                    TableUtils.clearTable(cs, InfoCodeDb.class);

                    // set the progress to 100 after completion
                    currentRequest.getProgress().setCurrentValue(100);
                    currentRequest.setProgress(currentRequest.getProgress());
                    break; // success, don't retry

                } catch (Exception ex) {
                    if (i == totalRetries - 1) {
                        AppLog.logVerbose("SyncManagerImpl", "Error when syncing OrderExecutions, no more retries");
                        throw ex;
                    } else {
                        AppLog.logVerbose("SyncManagerImpl", "Error when syncing OrderExecutions, will retry");
                    }
                }
            }
        }
    }

    /**
     * Uploads through OrderMeterSyncOperation with the shared attempt count; no version gate
     * applies.
     */
    private void syncOrderCommandStatusesToManager(ServerApi api, int totalRetries) throws IOException, SQLException {
        AppLog.logInfo("SyncManagerImpl", "Started sync of OrderCommandStatuses to Manager");

        for (int i = 0; i < totalRetries; i++) {
            try {
                new OrderMeterSyncOperation(currentRequest, persistenceManager, api).execute();
                AppLog.logInfo("SyncManagerImpl", "Finished with sync of OrderCommandStatuses to Manager");
                break; // success, don't retry

            } catch (Exception ex) {
                if (i == totalRetries - 1) {
                    AppLog.logVerbose("SyncManagerImpl", "Error when syncing OrderCommandStatuses to Manager, no more retries");
                    throw ex;
                } else {
                    AppLog.logVerbose("SyncManagerImpl", "Error when syncing OrderCommandStatuses to Manager, will retry");
                }
            }
        }
    }

    /**
     * Runs MeterUpdatePackagesSyncOperation with retries. It returns nothing, so no sequence
     * number is stored for this step.
     */
    private void syncMeterUpdatePackages(ServerApi api, StringCipher cipher, int totalRetries) throws ApiStatusException, DataException, IOException, SQLException, ParseException {
        AppLog.logInfo("SyncManagerImpl", "Started sync of Meter update packages");

        for (int i = 0; i < totalRetries; i++) {
            try {
                new MeterUpdatePackagesSyncOperation(currentRequest, persistenceManager, api).execute();
                AppLog.logInfo("SyncManagerImpl", "Finished with sync of Meter update packages");
                break; // success, don't retry

            } catch (Exception ex) {
                if (i == totalRetries - 1) {
                    AppLog.logVerbose("SyncManagerImpl", "Error when syncing Meter update packages, no more retries");
                    throw ex;
                } else {
                    AppLog.logVerbose("SyncManagerImpl", "Error when syncing Meter update packages, will retry");
                }
            }
        }
    }

    /**
     * Each attempt runs inside its own UPDATE_METERS savepoint. Success commits it; failure rolls
     * it back before rethrowing to the retry handler, so a retry starts from the state before the
     * failed attempt.
     */
    private void syncMeterModifications(ServerApi api, DatabaseConnection connection, int totalRetries) throws DataException, IOException, SQLException {
        AppLog.logInfo("SyncManagerImpl", "Sync of meter modifications started");

        for (int i = 0; i < totalRetries; i++) {
            try {
                Savepoint savepoint = connection.setSavePoint("UPDATE_METERS");
                try {
                    AppLog.logInfo("SyncManagerImpl", "Started sync of meter updates");

                    new MeterUpdateSyncOperation(currentRequest, persistenceManager, api).execute();

                    AppLog.logInfo("SyncManagerImpl", "Finished with sync of meter updates");

                    AppLog.logInfo("SyncManagerImpl", "Started commit to DB");

                    connection.commit(savepoint);

                    AppLog.logInfo("SyncManagerImpl", "Finished commit to DB");

                } catch (Exception ex) {
                    // The rollback comes before the rethrow so that the outer handler's retry does
                    // not build on a half-applied attempt.
                    connection.rollback(savepoint);
                    throw ex;
                }
                break; // success, don't retry

            } catch (Exception ex) {
                if (i == totalRetries - 1) {
                    AppLog.logVerbose("SyncManagerImpl", "Error when syncing meter modifications, no more retries");
                    throw ex;
                } else {
                    AppLog.logVerbose("SyncManagerImpl", "Error when syncing meter modifications, will retry");
                }
            }
        }
    }

    /**
     * Chooses OrderSyncOperation for servers before 1.7.3 and OrderSyncOperationV2 otherwise, then
     * runs the chosen operation with the usual retries.
     */
    private void syncOrdersFromApp(ServerApi api, int totalRetries, Version serverVersion) throws UnknownIdException, ApiStatusException, DataException, IOException, SQLException, ParseException {
        AppLog.logInfo("SyncManagerImpl", "Started sync of Orders from App");

        for (int i = 0; i < totalRetries; i++) {
            try {

                (isVersionBefore173(serverVersion)
                        ? new OrderSyncOperation(currentRequest, persistenceManager, api)
                        : new OrderSyncOperationV2(currentRequest, persistenceManager, api)).execute();
                AppLog.logInfo("SyncManagerImpl", "Finished with sync of Orders from App");
                break; // success, don't retry

            } catch (Exception ex) {
                if (i == totalRetries - 1) {
                    AppLog.logVerbose("SyncManagerImpl", "Error when syncing Orders from App, no more retries");
                    throw ex;
                } else {
                    AppLog.logVerbose("SyncManagerImpl", "Error when syncing Orders from App, will retry");
                }
            }
        }
    }

    /**
     * Uploads infrastructure changes with the shared retry rule; doSync's upload pass calls it
     * only for servers at 1.6.2 or later.
     */
    private void syncInfrastructuresFromApp(ServerApi api, int totalRetries) throws DataException, IOException, SQLException {
        AppLog.logInfo("SyncManagerImpl", "Started sync of Infrastructures from App");

        for (int i = 0; i < totalRetries; i++) {
            try {
                new InfrastructureUpdateSyncOperation(currentRequest, persistenceManager, api).execute();
                AppLog.logInfo("SyncManagerImpl", "Finished with sync of Infrastructures from App");
                break; // success, don't retry

            } catch (Exception ex) {
                if (i == totalRetries - 1) {
                    AppLog.logVerbose("SyncManagerImpl", "Error when syncing Infrastructures from App, no more retries");
                    throw ex;
                } else {
                    AppLog.logVerbose("SyncManagerImpl", "Error when syncing Infrastructures from App, will retry");
                }
            }
        }
    }

    /**
     * Uploads MTU configuration changes; called only when the server reaches
     * AppConfig.readerLibVersion.
     */
    private void syncMtuConfigurationsFromApp(ServerApi api, int totalRetries) throws DataException, IOException, SQLException {
        AppLog.logInfo("SyncManagerImpl", "Started sync of MTUConfigurations from App");

        for (int i = 0; i < totalRetries; i++) {
            try {
                new MtuConfigurationUpdateSync(currentRequest, persistenceManager, api).execute();
                AppLog.logInfo("SyncManagerImpl", "Finished with sync of MTUConfigurations from App");
                break; // success, don't retry

            } catch (Exception ex) {
                if (i == totalRetries - 1) {
                    AppLog.logVerbose("SyncManagerImpl", "Error when syncing MTUConfigurations from App, no more retries");
                    throw ex;
                } else {
                    AppLog.logVerbose("SyncManagerImpl", "Error when syncing MTUConfigurations from App, will retry");
                }
            }
        }
    }

    /**
     * Uploads ChangeSyncOperation's data under the same AppConfig.readerLibVersion gate and retry
     * rule.
     */
    private void syncChangesFromApp(ServerApi api, int totalRetries) throws DataException, IOException, SQLException {
        AppLog.logInfo("SyncManagerImpl", "Started sync of Changes from App");

        for (int i = 0; i < totalRetries; i++) {
            try {
                new ChangeSyncOperation(currentRequest, persistenceManager, api).execute();
                AppLog.logInfo("SyncManagerImpl", "Finished with sync of Changes from App");
                break; // success, don't retry

            } catch (Exception ex) {
                if (i == totalRetries - 1) {
                    AppLog.logVerbose("SyncManagerImpl", "Error when syncing Changes from App, no more retries");
                    throw ex;
                } else {
                    AppLog.logVerbose("SyncManagerImpl", "Error when syncing Changes from App, will retry");
                }
            }
        }
    }

    /**
     * Uploads meter data point identifications; its caller applies the same
     * AppConfig.readerLibVersion gate.
     */
    private void syncMeterDataPointIdentificationsFromApp(ServerApi api, int totalRetries) throws DataException, IOException, SQLException {
        AppLog.logInfo("SyncManagerImpl", "Started sync of MeterDataPointSelvomexUniqueIdentifications from App");

        for (int i = 0; i < totalRetries; i++) {
            try {
                new MeterDataPointSelvomexUniqueIdentificationSync(currentRequest, persistenceManager, api).execute();
                AppLog.logInfo("SyncManagerImpl", "Finished with sync of MeterDataPointSelvomexUniqueIdentifications from App");
                break; // success, don't retry

            } catch (Exception ex) {
                if (i == totalRetries - 1) {
                    AppLog.logVerbose("SyncManagerImpl", "Error when syncing MeterDataPointSelvomexUniqueIdentifications from App, no more retries");
                    throw ex;
                } else {
                    AppLog.logVerbose("SyncManagerImpl", "Error when syncing MeterDataPointSelvomexUniqueIdentifications from App, will retry");
                }
            }
        }
    }

    /**
     * Uploads MTU-to-meter mappings with the shared retry rule, under the
     * AppConfig.readerLibVersion gate.
     */
    private void syncMtuMeterMapsFromApp(ServerApi api, int totalRetries) throws DataException, IOException, SQLException {
        AppLog.logInfo("SyncManagerImpl", "Started sync of MtuMeterMap from App");

        for (int i = 0; i < totalRetries; i++) {
            try {
                new MtuMeterMapUpdateSyncOperation(currentRequest, persistenceManager, api).execute();
                AppLog.logInfo("SyncManagerImpl", "Finished with sync of MtuMeterMap from App");
                break; // success, don't retry

            } catch (Exception ex) {
                if (i == totalRetries - 1) {
                    AppLog.logVerbose("SyncManagerImpl", "Error when syncing MtuMeterMap from App, no more retries");
                    throw ex;
                } else {
                    AppLog.logVerbose("SyncManagerImpl", "Error when syncing MtuMeterMap from App, will retry");
                }
            }
        }
    }

    /**
     * Uploads info codes; the upload pass calls it only for servers at 1.7.2 or later.
     */
    private void syncMtuInfoCodesFromApp(ServerApi api, int totalRetries) throws DataException, IOException, SQLException {
        AppLog.logInfo("SyncManagerImpl", "Started sync of MTUInfoCodes from App");

        for (int i = 0; i < totalRetries; i++) {
            try {
                new MtuInfoCodeSync(currentRequest, persistenceManager, api).execute();
                AppLog.logInfo("SyncManagerImpl", "Finished with sync of MTUInfoCodes from App");
                break;

            } catch (Exception ex) {
                if (i == totalRetries - 1) {
                    AppLog.logVerbose("SyncManagerImpl", "Error when syncing MTUInfoCodes from App, no more retries");
                    throw ex;
                } else {
                    AppLog.logVerbose("SyncManagerImpl", "Error when syncing MTUInfoCodes from App, will retry");
                }
            }
        }
    }

    /**
     * Selects only _id, syncid and version for every meter and keys each entry by sync id. Other
     * fields of the returned Meter objects are not loaded.
     */
    private ExistingObjectsMap<Meter> loadMeterSyncInfo() throws SQLException {
        ExistingObjectsMap<Meter> existingMeters = new ExistingObjectsMap<Meter>();
        Dao<Meter, Integer> dao = persistenceManager.getTypedDao(Meter.class);
        QueryBuilder<Meter, Integer> queryBuilder = persistenceManager.getQueryBuilder(Meter.class);
        List<Meter> allMeters = dao.query(queryBuilder.selectColumns("_id", "syncid", "version").prepare());
        for (Meter meter : allMeters) {
            existingMeters.put(meter.getSyncId(), new EntityMapEntry(meter.getId(), meter.getSyncId(), meter.getVersion()));
        }
        return existingMeters;
    }

    /**
     * Same columns, limited to meters whose measure_point is NULL, that is, meters not attached to
     * a measure point.
     */
    private ExistingObjectsMap<Meter> loadUnmappedMeterSyncInfo() throws SQLException {
        ExistingObjectsMap<Meter> existingMeters = new ExistingObjectsMap<Meter>();
        Dao<Meter, Integer> dao = persistenceManager.getTypedDao(Meter.class);
        QueryBuilder<Meter, Integer> queryBuilder = persistenceManager.getQueryBuilder(Meter.class);
        List<Meter> unmappedMeters = dao.query(queryBuilder.selectColumns("_id", "syncid", "version").where().isNull("measure_point").prepare());
        for (Meter meter : unmappedMeters) {
            existingMeters.put(meter.getSyncId(), new EntityMapEntry(meter.getId(), meter.getSyncId(), meter.getVersion()));
        }
        return existingMeters;
    }

    /**
     * The complement of the unmapped query: only meters with a non-null measure_point.
     */
    private ExistingObjectsMap<Meter> loadMappedMeterSyncInfo() throws SQLException {
        ExistingObjectsMap<Meter> existingMeters = new ExistingObjectsMap<Meter>();
        Dao<Meter, Integer> dao = persistenceManager.getTypedDao(Meter.class);
        QueryBuilder<Meter, Integer> queryBuilder = persistenceManager.getQueryBuilder(Meter.class);
        List<Meter> mappedMeters = dao.query(queryBuilder.selectColumns("_id", "syncid", "version").where().isNotNull("measure_point").prepare());
        for (Meter meter : mappedMeters) {
            existingMeters.put(meter.getSyncId(), new EntityMapEntry(meter.getId(), meter.getSyncId(), meter.getVersion()));
        }
        return existingMeters;
    }

    /**
     * Keys entries by the measure point id as text instead of by sync id, so a meter can be found
     * from its measure point. measure_point is selected so that measurePointId is filled, and the
     * NOT NULL filter keeps toString from meeting a null.
     */
    private ExistingObjectsMap<Meter> loadMeterSyncInfoByMeasurePoint() throws SQLException {
        ExistingObjectsMap<Meter> existingMeters = new ExistingObjectsMap<Meter>();
        Dao<Meter, Integer> dao = persistenceManager.getTypedDao(Meter.class);
        QueryBuilder<Meter, Integer> queryBuilder = persistenceManager.getQueryBuilder(Meter.class);
        List<Meter> meterByMp = dao.query(queryBuilder.selectColumns("_id", "syncid", "version", "measure_point").where().isNotNull("measure_point").prepare());
        for (Meter meter : meterByMp) {
            existingMeters.put(meter.measurePointId.toString(), new EntityMapEntry(meter.getId(), meter.getSyncId(), meter.getVersion()));
        }
        return existingMeters;
    }

    /**
     * Selects only _id, syncid and version for every command option and keys each entry by sync
     * id.
     */
    private ExistingObjectsMap<OrderCommandOption> loadOrderCommandOptionSyncInfo() throws SQLException {
        ExistingObjectsMap<OrderCommandOption> existingCommandOptions = new ExistingObjectsMap<OrderCommandOption>();
        Dao<OrderCommandOption, Integer> dao = persistenceManager.getTypedDao(OrderCommandOption.class);
        QueryBuilder<OrderCommandOption, Integer> queryBuilder = persistenceManager.getQueryBuilder(OrderCommandOption.class);
        List<OrderCommandOption> allCommandOptions = dao.query(queryBuilder.selectColumns("_id", "syncid", "version").prepare());
        for (OrderCommandOption orderCommandOption : allCommandOptions) {
            existingCommandOptions.put(orderCommandOption.getSyncId(), new EntityMapEntry(orderCommandOption.getId(), orderCommandOption.getSyncId(), orderCommandOption.getVersion()));
        }
        return existingCommandOptions;
    }

    // rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original exception object is thrown
        // unchanged. At call sites T is inferred as RuntimeException, which lets checked
        // exceptions pass without a throws clause. The method never returns; its RuntimeException
        // return type only lets callers write throw sneakyThrow(t).
        throw (T) thrown;
    }
}
