/*
 * Bridges the sync code's server API to a router connection by turning each call into a named
 * Command and decoding the reply. The two factory methods build a WebSocket with a Cookie header
 * carrying net and node ids plus an SSL fingerprint, wrap it in a WebSocketClient, and return null
 * instead of throwing when configuration is missing or construction fails. Most API methods only
 * pick a command name, an optional parameter object and an optional payload, then hand off to
 * execute. execute stamps the device name and id from the SyncTask, sends the command over the
 * shared connection and decodes the reply's data string with the shared Gson instance into the
 * requested type. sync opens the connection, while login and clearCache close it.
 */
package com.selvomex.readyapp.sync.transport;

import com.selvomex.readyapp.App;
import com.selvomex.readyapp.AppConfig;
import com.selvomex.readyapp.db.PersistenceManager;
import com.selvomex.readyapp.error.StatusCodeException;
import com.selvomex.readyapp.mapper.GsonProvider;
import com.selvomex.readyapp.mapper.ServerApi;
import com.selvomex.readyapp.server.dto.ChangesData;
import com.selvomex.readyapp.server.dto.DeltaSyncReferencesData;
import com.selvomex.readyapp.server.dto.DeltaSyncStatusData;
import com.selvomex.readyapp.server.dto.FeaturesData;
import com.selvomex.readyapp.server.dto.FrequencyLicensesData;
import com.selvomex.readyapp.server.dto.GatewaysData;
import com.selvomex.readyapp.server.dto.GroupsData;
import com.selvomex.readyapp.server.dto.ImageFileData;
import com.selvomex.readyapp.server.dto.InfrastructuresData;
import com.selvomex.readyapp.server.dto.InfrastructuresUpdateData;
import com.selvomex.readyapp.server.dto.MTUConfigurationsData;
import com.selvomex.readyapp.server.dto.MTUInfoCodesData;
import com.selvomex.readyapp.server.dto.MeasurePointsData;
import com.selvomex.readyapp.server.dto.MeterDataPointSelvomexUniqueIdentificationsData;
import com.selvomex.readyapp.server.dto.MeterExchangeData;
import com.selvomex.readyapp.server.dto.MeterUpdatePackageFileData;
import com.selvomex.readyapp.server.dto.MeterUpdatePackagesData;
import com.selvomex.readyapp.server.dto.MetersData;
import com.selvomex.readyapp.server.dto.MetersUpdateData;
import com.selvomex.readyapp.server.dto.MobileDeviceData;
import com.selvomex.readyapp.server.dto.MtuMeterMapsData;
import com.selvomex.readyapp.server.dto.OrderCommandOptionsData;
import com.selvomex.readyapp.server.dto.OrderCommandOptionsDataV2;
import com.selvomex.readyapp.server.dto.OrderCommandStatusesData;
import com.selvomex.readyapp.server.dto.OrderCommandStatusesGroupedData;
import com.selvomex.readyapp.server.dto.OrderData;
import com.selvomex.readyapp.server.dto.OrderDataV2;
import com.selvomex.readyapp.server.dto.OrderExecutionData;
import com.selvomex.readyapp.server.dto.OrderExecutionResponseData;
import com.selvomex.readyapp.server.dto.OrderListData;
import com.selvomex.readyapp.server.dto.OrdersData;
import com.selvomex.readyapp.server.dto.OrdersDataV2;
import com.selvomex.readyapp.server.dto.ReceiptFileData;
import com.selvomex.readyapp.server.dto.VersionData;
import com.selvomex.readyapp.sync.PcSettings;
import com.selvomex.readyapp.sync.SyncSession;
import com.selvomex.readyapp.sync.SyncSession.SyncTask;
import com.selvomex.readyapp.sync.router.command.Command;
import com.selvomex.readyapp.sync.router.command.CommandRegisterMobileDevice;
import com.selvomex.readyapp.sync.router.command.DeltaSyncParameter;
import com.selvomex.readyapp.sync.router.command.GroupAndOrderLimitedDeltaSyncParameter;
import com.selvomex.readyapp.sync.router.command.ImageParameter;
import com.selvomex.readyapp.sync.router.command.MobileDeviceParameter;
import com.selvomex.readyapp.sync.router.command.OrderLimitedDeltaSyncParameter;
import com.selvomex.readyapp.sync.router.command.ReceiptParameter;
import com.selvomex.readyapp.sync.router.command.StringParameter;
import com.selvomex.readyapp.util.AndroidUtils;
import com.selvomex.readyapp.util.TextUtils2;

import app.util.AppLog;

import de.roderick.weberknecht.WebSocket;

import java.lang.reflect.Type;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

public class RouterClientImpl implements ServerApi {

    /**
     * Log tag passed to every AppLog call in this class.
     */
    private static final String CLASS_NAME = "RouterClientImpl";

    /**
     * Single connection shared by all commands; sync connects it with the caller's task, and login
     * and clearCache close it.
     */
    private final RouterClient connection;


    /**
     * Stores the given connection without contacting the server; opening it is left to sync.
     */
    public RouterClientImpl(RouterClient connection) {
        this.connection = connection;
    }


    /**
     * Builds a client from the ws_* secure preferences and returns null when no host is stored or
     * the client can't be built, so callers must check for null before use.
     */
    public static RouterClientImpl fromPreferences(PersistenceManager persistenceManager) {

        String hostName = persistenceManager.getSecureString("ws_host_name", null);
        // A null or empty host name means no router is configured; returning here avoids parsing
        // an empty URI.
        if((hostName == null) || (hostName.length() <= 0)) {
            return null;
        }

        // These values are read without checks and passed on unchanged to the header, the
        // fingerprint setter and the WebSocketClient.
        String sslFingerprint = persistenceManager.getSecureString("ws_ssl_fingerprint", null);
        String serverId = persistenceManager.getSecureString("ws_server_id", null);
        String mobileId = persistenceManager.getSecureString("ws_mobile_id", null);
        String netId = persistenceManager.getSecureString("ws_net_id", null);
        String encryptionKey = persistenceManager.getSecureString("ws_encryption_key", null);

        try {
            // A host name that is not a valid URI throws URISyntaxException, which the catch below
            // turns into a logged error and a null result.
            URI wsUri = new URI(hostName);

            // No client for a local host or the all-zero net id
            if (wsUri.getHost().equalsIgnoreCase("localhost") || netId.equals("00000000000000000000000000000000") ) {
                return null;
            }

            // The node is identified to the router through a Cookie header; for net id N1 and
            // mobile id M7 the header value is NetID=N1;NodeID=M7.
            Map<String, String> extraHeaders = new HashMap<>();
            extraHeaders.put("Cookie", "NetID=" + netId + ";NodeID=" + mobileId);

            WebSocket wsClient = new WebSocket(wsUri, null, extraHeaders);
            // The fingerprint is set on the socket before it is wrapped, so the WebSocketClient
            // receives a socket already configured with it.
            wsClient.setSslFingerprint(sslFingerprint);

            // Server id, mobile id and encryption key go to the WebSocketClient, which the rest of
            // this class reaches only through the RouterClient type.
            return new RouterClientImpl(new WebSocketClient(wsClient, serverId, mobileId, encryptionKey));

        } catch (Exception e) {
            // Every exception from URI parsing through client construction ends here, so this
            // factory never throws; the stack trace appears only in the log.
            AppLog.logError(CLASS_NAME, "Error initializing websocket client from Preferences", e);
            return null;
        }
    }

    /**
     * Same construction as fromPreferences but from a PcSettings object, with only a null URI
     * checked up front; net id, mobile id, fingerprint, server id and key are taken from settings
     * as they are.
     */
    public static RouterClientImpl fromSettings(PersistenceManager prefs, PcSettings settings) {
        if (settings.wsUri == null) return null;

        try {
            // The URI is turned into text here and parsed again below into the URI the WebSocket
            // constructor takes; any failure lands in the catch.
            String wsUri = settings.wsUri.toString();

            Map<String, String> extraHeaders = new HashMap<>();
            // Same cookie layout as fromPreferences, so both factories present the node to the
            // router identically.
            extraHeaders.put("Cookie", "NetID=" + settings.wsNetId + ";NodeID=" + settings.wsMobileId);

            WebSocket wsClient = new WebSocket(new URI(wsUri), null, extraHeaders);
            wsClient.setSslFingerprint(settings.wsSslFingerPrint);

            return new RouterClientImpl(new WebSocketClient(wsClient, settings.wsServerId, settings.wsMobileId, settings.wsEncryptionKey));
        } catch (Exception e) {
            // Failures are logged and turned into null, matching fromPreferences, so callers can
            // treat both factories the same way.
            AppLog.logError(CLASS_NAME, "Error initializing websocket client from PcSettings object", e);
            return null;
        }
    }

    /**
     * Opening the connection is delegated entirely to the connection with the caller's task; its
     * status and interruption exceptions propagate unchanged.
     */
    @Override
    public void sync(SyncSession.SyncTask syncTask) throws StatusCodeException, InterruptedException {
        connection.connect(syncTask);
    }

    /**
     * Registers this device with the auth token from settings and reports success only when the
     * router answers with the text true, in any letter case.
     */
    @Override
    public boolean login(PersistenceManager persistenceManager, PcSettings settings, String deviceName, String deviceId) {
        // The initial true is never returned as such: it is overwritten once a reply arrives, and
        // if sendCommand throws, the exception escapes after the finally block.
        boolean uploadSuccessful = true;

        try {
            CommandRegisterMobileDevice commandRegisterMobileDevice = new CommandRegisterMobileDevice(settings.authToken, deviceName, deviceId);
            // Sent with a null task, unlike execute, so no device stamping happens here; the
            // device name and id travel inside the registration command itself.
            Command response = connection.sendCommand(commandRegisterMobileDevice, null);
            // A null response or null data yields false, because equalsIgnoreCase returns false
            // for null; data TRUE yields true.
            uploadSuccessful = "true".equalsIgnoreCase(response != null ? response.data : null);
        } finally {
            // The connection is closed whether registration succeeded, failed or threw, so a login
            // always ends the session it used.
            connection.close();
        }

        return uploadSuccessful;
    }

    @Override
    public void clearCache() {
        // Guarded so a client built around a null connection can still be cleared; the connection
        // is the only state this class holds.
        if (connection != null) connection.close();
    }


    @Override
    public VersionData fetchVersion(SyncTask syncTask) {
        // No parameter and no payload: the command name alone selects the request, and the reply
        // data is parsed into VersionData.
        return execute(VersionData.class, Command.CreateCommand("GetApiVersion", null, null), syncTask);
    }


    @Override
    public void uploadChanges(SyncTask syncTask, ChangesData changesData) {
        // Uploads carry their data as the payload with no parameter; void.class is passed as the
        // type and whatever execute returns is discarded.
        execute(void.class, Command.CreateCommand("PutChanges", null, changesData), syncTask);
    }


    @Override
    public FeaturesData fetchFeatures(SyncTask syncTask) {
        // Same parameterless request shape as fetchVersion, decoded into FeaturesData.
        return execute(FeaturesData.class, Command.CreateCommand("GetFeatures", null, null), syncTask);
    }


    @Override
    public MobileDeviceData fetchMobileDevice(SyncTask syncTask, String token) {
        // The task device id is sent as the second device field alongside the token.
        MobileDeviceParameter commandParameter = new MobileDeviceParameter(token, syncTask.getDeviceId());
        // The task is passed on as well, so execute also stamps the same device id onto the
        // command's own device fields.
        return execute(MobileDeviceData.class, Command.CreateCommand("GetMobileDevice", commandParameter, null), syncTask);
    }


    @Override
    public DeltaSyncStatusData fetchGroupsSyncStatus(SyncTask syncTask) {
        // Groups have a status command and a data command here, but no references command.
        return execute(DeltaSyncStatusData.class, Command.CreateCommand("GetGroupsSyncStatus", null, null), syncTask);
    }
    @Override
    public GroupsData fetchGroups(SyncTask syncTask, long syncGeneration, int resultLimit) {
        // DeltaSyncParameter bundles the generation to sync from with the maximum number of
        // results, for example generation 42 with limit 500 for one page.
        return execute(GroupsData.class, Command.CreateCommand("GetGroups", new DeltaSyncParameter(syncGeneration, resultLimit), null), syncTask);
    }


    /**
     * Infrastructures follow the pattern used for most entity kinds below: a parameterless status
     * command, then a references command and a data command that both take the same generation and
     * limit.
     */
    @Override
    public DeltaSyncStatusData fetchInfrastructuresSyncStatus(SyncTask syncTask) {
        return execute(DeltaSyncStatusData.class, Command.CreateCommand("GetInfrastructuresSyncStatus", null, null), syncTask);
    }
    @Override
    public DeltaSyncReferencesData fetchInfrastructuresReferences(SyncTask syncTask, long syncGeneration, int resultLimit) {
        return execute(DeltaSyncReferencesData.class, Command.CreateCommand("GetInfrastructuresSyncReferences", new DeltaSyncParameter(syncGeneration, resultLimit), null), syncTask);
    }
    @Override
    public InfrastructuresData fetchInfrastructures(SyncTask syncTask, long syncGeneration, int resultLimit) {
        return execute(InfrastructuresData.class, Command.CreateCommand("GetInfrastructures", new DeltaSyncParameter(syncGeneration, resultLimit), null), syncTask);
    }


    @Override
    public DeltaSyncStatusData fetchGatewaysSyncStatus(SyncTask syncTask) {
        return execute(DeltaSyncStatusData.class, Command.CreateCommand("GetGatewaysSyncStatus", null, null), syncTask);
    }
    @Override
    public DeltaSyncReferencesData fetchGatewaysReferences(SyncTask syncTask, long syncGeneration, int resultLimit) {
        return execute(DeltaSyncReferencesData.class, Command.CreateCommand("GetGatewaysSyncReferences", new DeltaSyncParameter(syncGeneration, resultLimit), null), syncTask);
    }
    @Override
    public GatewaysData fetchGateways(SyncTask syncTask, long syncGeneration, int resultLimit) {
        // Gateways use the same status, references and data trio, each data request paged by
        // generation and limit.
        return execute(GatewaysData.class, Command.CreateCommand("GetGateways", new DeltaSyncParameter(syncGeneration, resultLimit), null), syncTask);
    }


    @Override
    public DeltaSyncStatusData fetchMtuConfigurationsSyncStatus(SyncTask syncTask) {
        return execute(DeltaSyncStatusData.class, Command.CreateCommand("GetMTUConfigurationsSyncStatus", null, null), syncTask);
    }
    @Override
    public DeltaSyncReferencesData fetchMtuConfigurationsReferences(SyncTask syncTask, long syncGeneration, int resultLimit) {
        return execute(DeltaSyncReferencesData.class, Command.CreateCommand("GetMTUConfigurationsSyncReferences", new DeltaSyncParameter(syncGeneration, resultLimit), null), syncTask);
    }
    @Override
    public MTUConfigurationsData fetchMtuConfigurations(SyncTask syncTask, long syncGeneration, int resultLimit) {
        return execute(MTUConfigurationsData.class, Command.CreateCommand("GetMTUConfigurations", new DeltaSyncParameter(syncGeneration, resultLimit), null), syncTask);
    }


    @Override
    public DeltaSyncStatusData fetchMeterDataPointIdentificationsSyncStatus(SyncTask syncTask) {
        // The method names shorten this entity kind, but the commands sent are the full
        // GetMeterDataPointSelvomexUniqueIdentifications family.
        return execute(DeltaSyncStatusData.class, Command.CreateCommand("GetMeterDataPointSelvomexUniqueIdentificationsSyncStatus", null, null), syncTask);
    }
    @Override
    public DeltaSyncReferencesData fetchMeterDataPointIdentificationsReferences(SyncTask syncTask, long syncGeneration, int resultLimit) {
        return execute(DeltaSyncReferencesData.class, Command.CreateCommand("GetMeterDataPointSelvomexUniqueIdentificationsSyncReferences", new DeltaSyncParameter(syncGeneration, resultLimit), null), syncTask);
    }
    @Override
    public MeterDataPointSelvomexUniqueIdentificationsData fetchMeterDataPointIdentifications(SyncTask syncTask, long syncGeneration, int resultLimit) {
        return execute(MeterDataPointSelvomexUniqueIdentificationsData.class, Command.CreateCommand("GetMeterDataPointSelvomexUniqueIdentifications", new DeltaSyncParameter(syncGeneration, resultLimit), null), syncTask);
    }


    @Override
    public DeltaSyncStatusData fetchMetersSyncStatus(SyncTask syncTask) {
        // The meters methods send the GetStockMeters command family, not a command named after
        // meters alone.
        return execute(DeltaSyncStatusData.class, Command.CreateCommand("GetStockMetersSyncStatus", null, null), syncTask);
    }
    @Override
    public DeltaSyncReferencesData fetchMetersReferences(SyncTask syncTask, long syncGeneration, int resultLimit) {
        return execute(DeltaSyncReferencesData.class, Command.CreateCommand("GetStockMetersSyncReferences", new DeltaSyncParameter(syncGeneration, resultLimit), null), syncTask);
    }
    @Override
    public MetersData fetchMeters(SyncTask syncTask, long syncGeneration, int resultLimit) {
        return execute(MetersData.class, Command.CreateCommand("GetStockMeters", new DeltaSyncParameter(syncGeneration, resultLimit), null), syncTask);
    }


    @Override
    public DeltaSyncStatusData fetchFrequencyLicensesSyncStatus(SyncTask syncTask) {
        return execute(DeltaSyncStatusData.class, Command.CreateCommand("GetFrequencyLicensesSyncStatus", null, null), syncTask);
    }
    @Override
    public DeltaSyncReferencesData fetchFrequencyLicensesReferences(SyncTask syncTask, long syncGeneration, int resultLimit) {
        return execute(DeltaSyncReferencesData.class, Command.CreateCommand("GetFrequencyLicensesSyncReferences", new DeltaSyncParameter(syncGeneration, resultLimit), null), syncTask);
    }
    @Override
    public FrequencyLicensesData fetchFrequencyLicenses(SyncTask syncTask, long syncGeneration, int resultLimit) {
        return execute(FrequencyLicensesData.class, Command.CreateCommand("GetFrequencyLicenses", new DeltaSyncParameter(syncGeneration, resultLimit), null), syncTask);
    }


    @Override
    public DeltaSyncStatusData fetchMtuMeterMapsSyncStatus(SyncTask syncTask) {
        return execute(DeltaSyncStatusData.class, Command.CreateCommand("GetMtuMeterMapsSyncStatus", null, null), syncTask);
    }
    @Override
    public DeltaSyncReferencesData fetchMtuMeterMapsReferences(SyncTask syncTask, long syncGeneration, int resultLimit) {
        return execute(DeltaSyncReferencesData.class, Command.CreateCommand("GetMtuMeterMapsSyncReferences", new DeltaSyncParameter(syncGeneration, resultLimit), null), syncTask);
    }
    @Override
    public MtuMeterMapsData fetchMtuMeterMaps(SyncTask syncTask, long syncGeneration, int resultLimit) {
        return execute(MtuMeterMapsData.class, Command.CreateCommand("GetMtuMeterMaps", new DeltaSyncParameter(syncGeneration, resultLimit), null), syncTask);
    }


    @Override
    public DeltaSyncStatusData fetchOrderCommandOptionsSyncStatus(SyncTask syncTask) {
        return execute(DeltaSyncStatusData.class, Command.CreateCommand("GetOrderCommandOptionsSyncStatus", null, null), syncTask);
    }
    @Override
    public DeltaSyncReferencesData fetchOrderCommandOptionsReferences(SyncTask syncTask, long syncGeneration, int resultLimit) {
        return execute(DeltaSyncReferencesData.class, Command.CreateCommand("GetOrderCommandOptionsSyncReferences", new DeltaSyncParameter(syncGeneration, resultLimit), null), syncTask);
    }
    @Override
    public OrderCommandOptionsData fetchOrderCommandOptions(SyncTask syncTask, long syncGeneration, int resultLimit) {
        // Both option methods send GetOrderCommandOptions with identical parameters; only the
        // target type differs, so the same reply is decoded into OrderCommandOptionsData or
        // OrderCommandOptionsDataV2.
        return execute(OrderCommandOptionsData.class, Command.CreateCommand("GetOrderCommandOptions", new DeltaSyncParameter(syncGeneration, resultLimit), null), syncTask);
    }
    @Override
    public OrderCommandOptionsDataV2 fetchOrderCommandOptionsV2(SyncTask syncTask, long syncGeneration, int resultLimit) {
        return execute(OrderCommandOptionsDataV2.class, Command.CreateCommand("GetOrderCommandOptions", new DeltaSyncParameter(syncGeneration, resultLimit), null), syncTask);
    }


    @Override
    public DeltaSyncStatusData fetchMeasurePointsSyncStatus(SyncTask syncTask) {
        return execute(DeltaSyncStatusData.class, Command.CreateCommand("GetMeasurePointsSyncStatus", null, null), syncTask);
    }
    @Override
    public DeltaSyncReferencesData fetchReferencesDeltaByKey(SyncTask syncTask, String groupSyncId, String orderSyncId, long syncGeneration, int resultLimit) {
        GroupAndOrderLimitedDeltaSyncParameter commandParameter = new GroupAndOrderLimitedDeltaSyncParameter(groupSyncId, orderSyncId, syncGeneration, resultLimit);
        return execute(DeltaSyncReferencesData.class, Command.CreateCommand("GetMeasurePointsSyncReferences", commandParameter, null), syncTask);
    }
    @Override
    public MeasurePointsData fetchMeasurePoints(SyncTask syncTask, String groupSyncId, String orderSyncId, long syncGeneration, int resultLimit) {
        GroupAndOrderLimitedDeltaSyncParameter commandParameter = new GroupAndOrderLimitedDeltaSyncParameter(groupSyncId, orderSyncId, syncGeneration, resultLimit);
        // Uses the same group, order, generation and limit parameter as fetchReferencesDeltaByKey,
        // so references and measure points can be requested for one scope.
        return execute(MeasurePointsData.class, Command.CreateCommand("GetMeasurePoints", commandParameter, null), syncTask);
    }


    @Override
    public DeltaSyncStatusData fetchSyncStatus(SyncTask syncTask) {
        // Sends the orders status command; fetchSyncStatusCheck below sends the identical command
        // and parses into the same type.
        return execute(DeltaSyncStatusData.class, Command.CreateCommand("GetOrdersSyncStatus", null, null), syncTask);
    }
    @Override
    public DeltaSyncReferencesData fetchReferencesByKey(SyncTask syncTask, String groupSyncId, long syncGeneration, int resultLimit) {
        // OrderLimitedDeltaSyncParameter narrows the generation and limit to a single group sync
        // id.
        return execute(DeltaSyncReferencesData.class, Command.CreateCommand("GetOrdersSyncReferences", new OrderLimitedDeltaSyncParameter(groupSyncId, syncGeneration, resultLimit), null), syncTask);
    }
    @Override
    public OrdersData fetchOrders(SyncTask syncTask, String groupSyncId, long syncGeneration, int resultLimit) {
        return execute(OrdersData.class, Command.CreateCommand("GetOrders", new OrderLimitedDeltaSyncParameter(groupSyncId, syncGeneration, resultLimit), null), syncTask);
    }
    @Override
    public OrdersDataV2 fetchOrdersV2(SyncTask syncTask, String groupSyncId, long syncGeneration, int resultLimit) {
        // Same command and parameter as fetchOrders; the V2 type only changes how the reply is
        // decoded.
        return execute(OrdersDataV2.class, Command.CreateCommand("GetOrders", new OrderLimitedDeltaSyncParameter(groupSyncId, syncGeneration, resultLimit), null), syncTask);
    }
    @Override
    public OrderListData fetchOrderList(SyncTask syncTask, long syncGeneration, int resultLimit) {
        // The order list is fetched with a plain generation and limit, without the group filter
        // the orders commands use.
        return execute(OrderListData.class, Command.CreateCommand("GetOrderList", new DeltaSyncParameter(syncGeneration, resultLimit), null), syncTask);
    }
    @Override
    public void uploadOrder(SyncTask syncTask, OrderData order) {
        // Order uploads pass the order's sync id as a StringParameter and the whole order as the
        // payload; uploadOrderV2 sends the same command name with the V2 body.
        execute(void.class, Command.CreateCommand("SaveOrder", new StringParameter(order.getSyncId()), order), syncTask);
    }
    @Override
    public void uploadOrderV2(SyncTask syncTask, OrderDataV2 order) {
        execute(void.class, Command.CreateCommand("SaveOrder", new StringParameter(order.getSyncId()), order), syncTask);
    }


    @Override
    public DeltaSyncStatusData fetchSyncStatusCheck(SyncTask syncTask) {
        return execute(DeltaSyncStatusData.class, Command.CreateCommand("GetOrdersSyncStatus", null, null), syncTask);
    }
    @Override
    public OrderCommandStatusesGroupedData fetchOrderCommandStatusesGrouped(SyncTask syncTask, String groupSyncId, long syncGeneration, int resultLimit) {
        // Grouped statuses come from GetOrderCommandStatuses, scoped by group sync id, generation
        // and limit.
        return execute(OrderCommandStatusesGroupedData.class, Command.CreateCommand("GetOrderCommandStatuses", new OrderLimitedDeltaSyncParameter(groupSyncId, syncGeneration, resultLimit), null), syncTask);
    }
    @Override
    public void uploadOrderCommandStatuses(SyncTask syncTask, OrderCommandStatusesData statuses) {
        // The statuses object supplies both its sync id as the parameter and itself as the
        // payload.
        execute(void.class, Command.CreateCommand("SaveOrderCommandStatus", new StringParameter(statuses.getSyncId()), statuses), syncTask);
    }


    @Override
    public void uploadMeterExchanges(SyncTask syncTask, MeterExchangeData data) {
        // Same id-plus-payload shape as the order uploads, using the exchange's sync id.
        execute(void.class, Command.CreateCommand("SaveMeterExchange", new StringParameter(data.getSyncId()), data), syncTask);
    }


    @Override
    public void uploadMeterDataPointIdentifications(SyncTask syncTask, MeterDataPointSelvomexUniqueIdentificationsData data) {
        // These bulk update commands carry only a payload and no identifying parameter.
        execute(void.class, Command.CreateCommand("UpdateMeterDataPointSelvomexUniqueIdentifications", null, data), syncTask);
    }


    @Override
    public void uploadMtuMeterMaps(SyncTask syncTask, MtuMeterMapsData data) {
        execute(void.class, Command.CreateCommand("SaveMtuMeterMaps", null, data), syncTask);
    }


    @Override
    public void uploadMetersUpdate(SyncTask syncTask, MetersUpdateData data) {
        execute(void.class, Command.CreateCommand("UpdateMeters", null, data), syncTask);
    }


    @Override
    public void uploadInfrastructures(SyncTask syncTask, InfrastructuresUpdateData data) {
        execute(void.class, Command.CreateCommand("UpdateInfrastructures", null, data), syncTask);
    }


    @Override
    public void uploadMtuConfigurations(SyncTask syncTask, MTUConfigurationsData data) {
        execute(void.class, Command.CreateCommand("SaveMTUConfigurations", null, data), syncTask);
    }


    @Override
    public void uploadMtuInfoCodes(SyncTask syncTask, MTUInfoCodesData data) {
        execute(void.class, Command.CreateCommand("UpdateMtuInfoCodes", null, data), syncTask);
    }


    @Override
    public void uploadImageFile(SyncTask syncTask, String exchangeSyncId, ImageFileData image) {
        // The image is tied to its exchange by an ImageParameter holding the exchange sync id and
        // the image's own sync id, with the image sent as the payload.
        execute(void.class, Command.CreateCommand("SaveMeterExchangeImage", new ImageParameter(exchangeSyncId, image.syncId), image), syncTask);
    }


    @Override
    public ReceiptFileData fetchReceiptFile(SyncTask syncTask, String exchangeSyncId, String receiptNumber) {
        // The receipt is selected by exchange sync id and receipt number, and the reply is decoded
        // into ReceiptFileData.
        return execute(ReceiptFileData.class, Command.CreateCommand("GetMeterExchangeReceipt", new ReceiptParameter(exchangeSyncId, receiptNumber), null), syncTask);
    }


    @Override
    public OrderExecutionResponseData executeOrder(SyncTask syncTask, OrderExecutionData orderExecutionData) {
        // Unlike the other uploads, this one returns the decoded reply, so callers get an
        // OrderExecutionResponseData back.
        return execute(OrderExecutionResponseData.class, Command.CreateCommand("SaveOrderExecution", new StringParameter(orderExecutionData.getSyncId()), orderExecutionData), syncTask);
    }


    @Override
    public MeterUpdatePackagesData fetchMeterUpdatePackages(SyncTask syncTask) {
        return execute(MeterUpdatePackagesData.class, Command.CreateCommand("GetMeterUpdatePackagesInfo", null, null), syncTask);
    }


    @Override
    public MeterUpdatePackageFileData fetchMeterUpdatePackageFile(SyncTask syncTask, String packageSyncId) {
        // The package file is requested by its package sync id alone.
        return execute(MeterUpdatePackageFileData.class, Command.CreateCommand("GetMeterUpdatePackageFile", new StringParameter(packageSyncId), null), syncTask);
    }


    /**
     * Common path for every API call except sync, login and clearCache: stamps the device fields,
     * optionally dumps the request, sends it on the shared connection with the task and decodes
     * the reply data into type. Returns null when the reply carries no data or the text null, so
     * callers of fetch methods must handle null; for void.class uploads the result is ignored.
     */
    private <T> T execute(Type type, Command command, SyncTask syncTask) {


        // Command specific parameters
        String deviceName = syncTask.getDeviceName();
        // A blank or null task device name falls back to the task device id, so the device name
        // is never left blank when the device id is set.
        command.ReadyAppDeviceName = TextUtils2.isNullOrBlank(deviceName) ? syncTask.getDeviceId() : deviceName;
        // The device id is always sent, even when the task supplied a device name.
        command.ReadyAppDeviceId = syncTask.getDeviceId();

        //Debug file
        if (AppConfig.isDebugBuild && AppConfig.allowManualEntry) {
            // Debug dumps are written only when both the debug-build and manual-entry flags are
            // set; at 1234 ms the outgoing file would be DATA_1234_OUT.json.
            String filetype = "DATA";
            // The whole command, including the stamped device fields, is serialized with the same
            // Gson used to parse replies.
            String commandLine = GsonProvider.getGson().toJson(command);
            String out = filetype + "_" + System.currentTimeMillis() + "_OUT.json";
            // The file is written to the app's external files directory under the generated name.
            AndroidUtils.writeTextFile(App.getInstance().getExternalFilesDir(null).getAbsolutePath(), out, commandLine);
        }

        AppLog.logInfo(CLASS_NAME, "Starting getlist data: " + type);
        // The reply comes back as another Command whose data field holds the JSON text of the
        // result.
        Command cmd = connection.sendCommand(command, syncTask);
        AppLog.logInfo(CLASS_NAME, "Finished getlist data");

        // Both a missing data field and the literal text null count as no result, so no incoming
        // dump is written and nothing is parsed.
        if (cmd.data == null || cmd.data.equals("null")) return null;

        //Debug file
        if (AppConfig.isDebugBuild && AppConfig.allowManualEntry) {
            String filetype = "DATA";
            // For a command whose commandName is GetFeatures, received at 1234 ms, the file is
            // DATA_1234_IN_(GetFeatures).json.
            String in = filetype + "_" + System.currentTimeMillis() + "_IN_(" + command.commandName + ").json";
            AndroidUtils.writeTextFile(App.getInstance().getExternalFilesDir(null).getAbsolutePath(), in, cmd.data.toString());
        }

        AppLog.logInfo(CLASS_NAME, "Parsing JSON");
        // Gson decodes the data string into the requested type; malformed JSON raises Gson's
        // JsonSyntaxException, which is not caught here and reaches the caller.
        T list = GsonProvider.getGson().fromJson(cmd.data, type);
        AppLog.logInfo(CLASS_NAME, "Finished parsing JSON");

        return list;
    }
}
