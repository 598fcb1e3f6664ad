/*
 * Implements the server API over HTTP, with each public method mapping one call to a fixed REST
 * path and handing it to a shared GET or POST helper. Reads go through fetchItem. It builds the
 * URL with the UrlBuilder, runs a bodiless request on the HttpClientInterface, checks the status,
 * streams the body through a progress-reporting reader when a sync task is given, and maps the
 * JSON to the requested type with the shared Gson. Writes go through postItem, which serializes
 * the item with the EntityConverter, posts it to a URL built with the item's sync id, and discards
 * the body once the status passes. checkResponse gates both paths: it accepts only 200 and 201,
 * and it turns every other status into an exception, translating known server error codes into
 * dedicated exception types.
 */
package com.selvomex.readyapp.mapper;

import app.util.AppLog;
import android.os.Bundle;

import com.selvomex.readyapp.App;
import com.selvomex.readyapp.AppConfig;
import com.selvomex.readyapp.db.PersistenceManager;
import com.selvomex.readyapp.error.ApiStatusException;
import com.selvomex.readyapp.error.AppFailureException;
import com.selvomex.readyapp.error.DataException;
import com.selvomex.readyapp.error.DefaultAppException;
import com.selvomex.readyapp.error.DeviceException;
import com.selvomex.readyapp.net.json.JsonStringEntityFactory;
import com.selvomex.readyapp.server.dto.ChangesData;
import com.selvomex.readyapp.server.dto.DeltaSyncReferencesData;
import com.selvomex.readyapp.server.dto.DeltaSyncStatusData;
import com.selvomex.readyapp.server.dto.ErrorMessageData;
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
import com.selvomex.readyapp.server.dto.MobileDeviceAuthentication;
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
import com.selvomex.readyapp.util.AndroidUtils;
import com.selvomex.readyapp.util.ProgressInputStream;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonIOException;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.util.ArrayList;

import lombok.SneakyThrows;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;

public class HttpRestClient implements ServerApi {
    /**
     * Runs every request. fetchItem uses executeWithoutBody, while postItem and login use execute
     * with a request entity. clearCache closes it.
     */
    private final HttpClientInterface httpExecutor;
    /**
     * Turns a relative path, an optional item id and optional arguments into a full URL for every
     * GET and POST except login. Login asks a separately obtained UrlBuilder for its path instead.
     */
    private UrlBuilder urlBuilder;
    /**
     * Serializes request DTOs into HTTP bodies using the Gson from GsonProvider; a serialization
     * failure surfaces as IOException.
     */
    private final EntityConverter entityFactory;

    // Sync task that only carries the credentials used for the login request.
    private class SyncSessionImpl implements SyncSession.SyncTask {
        /**
         * Both values are fixed at construction, and setDeviceName below leaves deviceName
         * unchanged.
         */
        final String deviceName;
        final String deviceId;

        SyncSessionImpl(String deviceName, String deviceId) {
            this.deviceName = deviceName;
            this.deviceId = deviceId;
        }

        /**
         * fetchMobileDevice sends getDeviceId() as the "deviceId" argument, so it must return
         * the device id and not the device name.
         */
        @Override
        public String getDeviceId() {
            return deviceId;
        }

        @Override
        public String getDeviceName() {
            return deviceName;
        }

        /**
         * The empty and constant members below satisfy SyncTask for the single login request.
         * Progress is null, the task never reports itself cancelled and it holds no error, so
         * nothing here tracks or stops that request.
         */
        @Override
        public void setDeviceName(String deviceName) {
        }

        @Override
        public void setProgress(SyncSession.ProgressTracker progress) {
        }

        @Override
        public SyncSession.ProgressTracker getProgress() {
            return null;
        }

        @Override
        public void start() {
        }

        @Override
        public boolean isCancelled() {
            return false;
        }

        @Override
        public void throwIfCancelled() {
        }

        @Override
        public void clearListeners() {
        }

        @Override
        public void cancel() {
        }

        @Override
        public void addListener(SyncSession.SyncListener listener) {
        }

        @Override
        public Exception getError() {
            return null;
        }
    }

    @Override
    public void sync(SyncSession.SyncTask syncTask) {
    }

    /**
     * Stores the three collaborators without checks. Requests dereference all three, so none may
     * be null for requests to work; only clearCache tolerates a null executor.
     */
    public HttpRestClient(UrlBuilder builder, HttpClientInterface executor, EntityConverter entityFactory) {
        httpExecutor = executor;
        urlBuilder = builder;
        this.entityFactory = entityFactory;
    }

    /**
     * Builds a client from values persisted earlier. Secret values come from secure storage with
     * null defaults, the server port defaults to 443 and the discovery port defaults to 0.
     */
    public static HttpRestClient fromDatabase(PersistenceManager persistenceManager) {
        String sslFingerprint = persistenceManager.getSecureString("server_ssl_fingerprint", null);
        String token = persistenceManager.getSecureString("server_token", null);
        String utilityName = persistenceManager.getSecureString("server_utility_name", null);
        int discoveryPort = persistenceManager.getInt("server_discovery_port", 0);
        int serverPort = persistenceManager.getInt("server_port", 443);
        // Up to three fallback addresses are collected in slot order, and absent slots are
        // skipped; for example, if only slots 1 and 3 are stored, the list is [slot 1 address,
        // slot 3 address].
        ArrayList<String> fallbacks = new ArrayList<>();
        String fallback = persistenceManager.getSecureString("server_ip_address_1", null);
        if (fallback != null) {
            fallbacks.add(fallback);
        }
        String fallback2 = persistenceManager.getSecureString("server_ip_address_2", null);
        if (fallback2 != null) {
            fallbacks.add(fallback2);
        }
        String fallback3 = persistenceManager.getSecureString("server_ip_address_3", null);
        if (fallback3 != null) {
            fallbacks.add(fallback3);
        }
        // The ServerSettings object goes into the constructor's executor slot, so it is the
        // HttpClientInterface that performs this client's requests.
        ServerSettings serverSettings = new ServerSettings(sslFingerprint, token, serverPort, discoveryPort, utilityName, fallbacks);
        JsonStringEntityFactory jsonEntityFactory = new JsonStringEntityFactory();
        return new HttpRestClient(UrlBuilderHolder.getUrlBuilder(persistenceManager, true), serverSettings, jsonEntityFactory);
    }

    /**
     * Same wiring as fromDatabase, but the values come from the given PcSettings and the port is
     * always 443 rather than a stored value. Only the UrlBuilder is still obtained through
     * persistence.
     */
    public static HttpRestClient fromSettings(PersistenceManager persistenceManager, PcSettings pcSettings) {
        JsonStringEntityFactory jsonEntityFactory = new JsonStringEntityFactory();
        ServerSettings serverSettings = new ServerSettings(pcSettings.sslFingerprint, pcSettings.authToken, 443, pcSettings.dicoveryPort, pcSettings.utilityName, pcSettings.getFallbackIpAddresses());
        return new HttpRestClient(UrlBuilderHolder.getUrlBuilder(persistenceManager, true), serverSettings, jsonEntityFactory);
    }

    /**
     * Sends the token and the task's device id as the token and deviceId arguments. It returns the
     * parsed device data, returns null when a successful response has no entity, and any status
     * other than 200 or 201 throws from checkResponse.
     */
    @Override
    public MobileDeviceData fetchMobileDevice(SyncSession.SyncTask syncTask, String token) {
        Bundle arguments = new Bundle();
        arguments.putString("token", token);
        arguments.putString("deviceId", syncTask.getDeviceId());
        return (MobileDeviceData) fetchItem("data/mobiledevices", MobileDeviceData.class, arguments, syncTask);
    }

    /**
     * Posts a MobileDeviceAuthentication built from the PC auth token and the device identity. A
     * throwaway SyncSessionImpl stands in for a sync task. The result is true for 200 or 201, and
     * any other status throws from checkResponse, so false is never returned.
     */
    @Override
    public boolean login(PersistenceManager persistenceManager, PcSettings pcSettings, String deviceName, String deviceId) {
        HttpEntity entity;
        MobileDeviceAuthentication data = new MobileDeviceAuthentication(pcSettings.authToken, deviceName, deviceId);
        // The base comes from pcSettings.serviceUrl rather than the urlBuilder field, and the path
        // is the one registered for the authentication DTO class.
        String url = pcSettings.serviceUrl.toString() + UrlBuilderHolder.getUrlBuilder(persistenceManager).getPath(MobileDeviceAuthentication.class);
        Gson gson = GsonProvider.getGson();
        try {
            entity = entityFactory.toHttpEntity(gson, data);
        } catch (IOException e) {
            AppLog.logError("HttpRestClientImpl", "Could not create gson entity based on NounceData: " + e.getMessage(), e);
            throw new RuntimeException(e);
        }
        return checkResponse(url, httpExecutor.execute(url, entity, null, new SyncSessionImpl(deviceName, deviceId)));
    }

    @Override
    public void uploadMetersUpdate(SyncSession.SyncTask syncTask, MetersUpdateData metersData) throws IOException {
        // Like every upload here, this returns once the status is 200 or 201 and does not read the
        // response body; other statuses throw from checkResponse.
        postItem("data/meters", metersData, syncTask);
    }

    @Override
    public DeltaSyncStatusData fetchGroupsSyncStatus(SyncSession.SyncTask syncTask) {
        return (DeltaSyncStatusData) getItem("data/groups/sync/status", DeltaSyncStatusData.class, syncTask);
    }

    @Override
    public OrderExecutionResponseData executeOrder(SyncSession.SyncTask syncTask, OrderExecutionData orderExecutionData) throws IOException {
        // postItem drains the response without parsing it, so this always returns null after a
        // successful post.
        postItem("data/orderexecutions", orderExecutionData, syncTask);
        return null;
    }

    @Override
    public void uploadMeterExchanges(SyncSession.SyncTask syncTask, MeterExchangeData meterExchangeData) throws IOException {
        postItem("data/meterexchanges", meterExchangeData, syncTask);
    }

    @Override
    public void uploadImageFile(SyncSession.SyncTask syncTask, String meterExchangeId, ImageFileData imageFileData) throws IOException {
        // The exchange id becomes a path segment, so id ex42 gives
        // data/meterexchanges/ex42/images. buildUrl then also receives the image's sync id.
        postItem("data/meterexchanges/" + meterExchangeId + "/images", imageFileData, syncTask);
    }

    @Override
    public ReceiptFileData fetchReceiptFile(SyncSession.SyncTask syncTask, String meterExchangeId, String receiptId) {
        // Both ids are concatenated into the path as given; for example, ex42 and r7 give
        // data/meterexchanges/ex42/receipts/r7.
        return (ReceiptFileData) getItem("data/meterexchanges/" + meterExchangeId + "/receipts/" + receiptId, ReceiptFileData.class, syncTask);
    }

    @Override
    public DeltaSyncReferencesData fetchReferencesDeltaByKey(SyncSession.SyncTask syncTask, String groupId, String orderId, long updateSequenceNo, int pageSize) {
        // Filters measure point references by both a group id and an order id, and passes
        // updateSequenceNo and pageSize as the updateSeqNo and maxCount arguments.
        return (DeltaSyncReferencesData) getItemByGroupAndOrderIds("data/measurepoints/sync/references", DeltaSyncReferencesData.class, syncTask, groupId, orderId, updateSequenceNo, pageSize);
    }

    @Override
    public DeltaSyncReferencesData fetchMetersReferences(SyncSession.SyncTask syncTask, long updateSequenceNo, int pageSize) {
        return (DeltaSyncReferencesData) getItemWithSeqNo("data/stockmeters/sync/references", DeltaSyncReferencesData.class, syncTask, updateSequenceNo, pageSize);
    }

    @Override
    public void uploadOrder(SyncSession.SyncTask syncTask, OrderData orderData) throws IOException {
        // uploadOrder and uploadOrderV2 post to the same path; only the serialized DTO shape
        // differs.
        postItem("data/orders", orderData, syncTask);
    }

    @Override
    public void uploadOrderV2(SyncSession.SyncTask syncTask, OrderDataV2 orderData) throws IOException {
        postItem("data/orders", orderData, syncTask);
    }

    @Override
    public void uploadOrderCommandStatuses(SyncSession.SyncTask syncTask, OrderCommandStatusesData orderCommandStatusesData) throws IOException {
        // The order id taken from the payload is appended to the path, and the payload's sync id
        // is also handed to buildUrl.
        postItem("data/ordercommandstatuses/" + orderCommandStatusesData.orderId, orderCommandStatusesData, syncTask);
    }

    @Override
    public OrdersDataV2 fetchOrdersV2(SyncSession.SyncTask syncTask, String orderId, long updateSequenceNo, int pageSize) {
        // Same path and arguments as fetchOrders; the V2 type only changes how Gson maps the
        // response.
        return (OrdersDataV2) getItemByOrderIds("data/orders", OrdersDataV2.class, syncTask, orderId, updateSequenceNo, pageSize);
    }

    @Override
    public void uploadInfrastructures(SyncSession.SyncTask syncTask, InfrastructuresUpdateData gatewaysUpdateData) throws IOException {
        postItem("data/infrastructures", gatewaysUpdateData, syncTask);
    }

    @Override
    public void uploadMtuConfigurations(SyncSession.SyncTask syncTask, MTUConfigurationsData mtuConfigurationData) throws IOException {
        postItem("data/mtuconfigurations", mtuConfigurationData, syncTask);
    }

    @Override
    public void uploadChanges(SyncSession.SyncTask syncTask, ChangesData changesData) throws IOException {
        postItem("data/changes", changesData, syncTask);
    }

    @Override
    public void uploadMeterDataPointIdentifications(SyncSession.SyncTask syncTask, MeterDataPointSelvomexUniqueIdentificationsData data) throws IOException {
        postItem("data/meterdatapointkamstrupuniqueidentifications", data, syncTask);
    }

    @Override
    public void uploadMtuInfoCodes(SyncSession.SyncTask syncTask, MTUInfoCodesData data) throws IOException {
        postItem("data/mtuinfocodes", data, syncTask);
    }

    @Override
    public void uploadMtuMeterMaps(SyncSession.SyncTask syncTask, MtuMeterMapsData data) throws IOException {
        postItem("data/mtumetermaps", data, syncTask);
    }

    /**
     * Closes the executor. The null check lets this run on a client constructed without one.
     */
    @Override
    public void clearCache() {
        if (this.httpExecutor != null) {
            this.httpExecutor.close();
        }
    }

    /**
     * Plain GET with no query arguments, used for sync-status and single-resource endpoints.
     */
    private <T> T getItem(String path, Type type, SyncSession.SyncTask syncTask) {
        return fetchItem(path, type, null, syncTask);
    }

    /**
     * Adds the delta-sync paging arguments, updateSeqNo as a long and maxCount as an int. For
     * example, 120 and 500 put updateSeqNo=120 and maxCount=500 into the Bundle handed to
     * buildUrl.
     */
    private <T> T getItemWithSeqNo(String path, Type type, SyncSession.SyncTask syncTask, long updateSequenceNo, int pageSize) {
        Bundle arguments = new Bundle();
        arguments.putLong("updateSeqNo", updateSequenceNo);
        arguments.putInt("maxCount", pageSize);
        return fetchItem(path, type, arguments, syncTask);
    }

    /**
     * Same as getItemWithSeqNo plus an orderIds string, which is passed through unchanged.
     */
    private <T> T getItemByOrderIds(String path, Type type, SyncSession.SyncTask syncTask, String orderId, long updateSequenceNo, int pageSize) {
        Bundle arguments = new Bundle();
        arguments.putString("orderIds", orderId);
        arguments.putLong("updateSeqNo", updateSequenceNo);
        arguments.putInt("maxCount", pageSize);
        return fetchItem(path, type, arguments, syncTask);
    }

    /**
     * Adds groupIds next to orderIds. A null id is still put into the Bundle under its key, and
     * buildUrl decides how that appears.
     */
    private <T> T getItemByGroupAndOrderIds(String path, Type type, SyncSession.SyncTask syncTask, String groupId, String orderId, long updateSequenceNo, int pageSize) {
        Bundle arguments = new Bundle();
        arguments.putString("groupIds", groupId);
        arguments.putString("orderIds", orderId);
        arguments.putLong("updateSeqNo", updateSequenceNo);
        arguments.putInt("maxCount", pageSize);
        return fetchItem(path, type, arguments, syncTask);
    }

    /**
     * Central GET path. SneakyThrows lets checked exceptions from the body propagate without a
     * throws clause. The result is null when no entity is present. A sync cancellation while
     * reading throws DataException, and other read or JSON I/O failures throw ApiStatusException.
     */
    @SneakyThrows
    private <T> T fetchItem(String path, Type type, Bundle arguments, SyncSession.SyncTask syncTask) {
        Gson gson = GsonProvider.getGson();
        String url = urlBuilder.buildUrl(path, null, arguments);
        // No entity is sent. The same sync task is given to the executor here and to the progress
        // stream below.
        HttpResponse response = httpExecutor.executeWithoutBody(url, null, syncTask);
        if (!checkResponse(url, response)) {
            consumeResponse(response);
            return null;
        }
        // A successful status with no entity yields null rather than an empty DTO, so callers must
        // handle null.
        HttpEntity entity = response.getEntity();
        if (entity == null) {
            return null;
        }
        JsonReader reader = null;
        try {
            // With a task, the body is wrapped in ProgressInputStream together with the declared
            // content length, which Apache HttpClient reports as negative when the server sends no
            // length. Without a task, the body is read directly.
            if (syncTask != null) {
                reader = new JsonReader(new InputStreamReader(new ProgressInputStream(entity.getContent(), entity.getContentLength(), syncTask)));
            } else {
                reader = new JsonReader(new InputStreamReader(entity.getContent()));
            }
        } catch (IOException e) {
            consumeResponse(response);
            // An IOException whose message is exactly SyncCancelled is treated as a cancellation
            // and reported as DataException instead of an API error.
            if ("SyncCancelled".equals(e.getMessage())) {
                throw new DataException();
            }
            throw new ApiStatusException(e);
        }
        JsonElement tree = null;
        JsonIOException parseException = null;
        try {
            // The whole body is parsed into a tree first and cast to JsonObject, so the endpoint
            // must return a JSON object at the top level.
            tree = (JsonObject) new JsonParser().parse(reader);
        } catch (JsonIOException e2) {
            parseException = e2;
        }
        if (parseException != null) {
            consumeResponse(response);
            // Gson wraps the reader's IOException, and the wrapper's message is the cause's
            // toString(). That is why this cancellation check includes the java.io.IOException:
            // prefix that the earlier check lacks.
            if ("java.io.IOException: SyncCancelled".equals(parseException.getMessage())) {
                throw new DataException();
            }
            throw new ApiStatusException(parseException);
        }
        // The body is released before the optional dump and the mapping, both of which work only
        // on the in-memory tree.
        consumeResponse(response);
        AppLog.logInfo("HttpRestClientImpl", "Finished get item data");
        if (AppConfig.allowManualEntry) {
            // When manual entry is enabled, the raw JSON is written to the app's external files
            // directory, and slashes in the path become # so it fits a file name. For example,
            // data/groups read at millisecond 1000 gives DATA_1000_IN_(data#groups).json.
            AndroidUtils.writeTextFile(App.getInstance().getExternalFilesDir(null).getAbsolutePath(), "DATA_" + System.currentTimeMillis() + "_IN_(" + path.replace("/", "#") + ").json", tree.toString());
        }
        AppLog.logInfo("HttpRestClientImpl", "Parsing JSON object");
        // The mapped result is returned through an unchecked cast, so a mismatch between type and
        // T shows up only where the caller casts or uses the value.
        T t = (T) gson.fromJson(tree.getAsJsonObject(), type);
        AppLog.logInfo("HttpRestClientImpl", "Finished parsing JSON object");
        return t;
    }

    /**
     * Releases the resources held by the entity via consumeContent. Null responses or entities are
     * ignored and failures are only logged, so this cleanup never throws and can be called on any
     * path.
     */
    private void consumeResponse(HttpResponse response) {
        if (!(response == null || response.getEntity() == null)) {
            try {
                response.getEntity().consumeContent();
            } catch (IOException e) {
                AppLog.logWarnWithThrowable("HttpRestClientImpl", "Failed to consume content from response.", e);
            }
        }
    }

    /**
     * The item's sync id goes to buildUrl along with the path. A serialization error is logged and
     * rethrown as the original IOException.
     */
    private <T extends SyncIdHolder> void postItem(String path, T item, SyncSession.SyncTask syncTask) throws IOException {
        HttpEntity entity;
        String url = urlBuilder.buildUrl(path, item.getSyncId(), null);
        Gson gson = GsonProvider.getGson();
        try {
            entity = entityFactory.toHttpEntity(gson, item);
        } catch (IOException e) {
            AppLog.logError("HttpRestClientImpl", "Error creating HttpEntity", e);
            throw e;
        }
        HttpResponse response = httpExecutor.execute(url, entity, null, syncTask);
        // The boolean result is not needed, because checkResponse either returns true or throws;
        // reaching the next line means the status was 200 or 201.
        checkResponse(url, response);
        // The success body is discarded unread.
        consumeResponse(response);
    }

    @SneakyThrows
    private boolean checkResponse(String url, HttpResponse response) {
        if (response == null) {
            throw new ApiStatusException("Failed to call url: " + url);
        }
        int statusCode = response.getStatusLine().getStatusCode();
        if (statusCode == HttpURLConnection.HTTP_OK || statusCode == HttpURLConnection.HTTP_CREATED) {
            return true;
        }
        // The error body must be read before it is consumed. getErrorMessage returns the server's
        // message code, a fallback text, or null when there is no entity.
        String errorMessage = getErrorMessage(response);
        consumeResponse(response);
        // Known codes map to dedicated exceptions whatever the status; for example, a body
        // carrying METER_IN_USE becomes DeviceException("METER_IN_USE"). Unknown codes, including
        // the fallback texts from getErrorMessage, are only logged and fall through to the generic
        // exception below.
        if (errorMessage != null) {
            if ("VERSION_MISMATCH".equals(errorMessage)) {
                AppLog.logWarn("HttpRestClientImpl", "Version mismatch between app and server");
                throw new DefaultAppException();
            } else if ("CUSTOMER_IN_MAINTENANCE_MODE".equals(errorMessage)) {
                AppLog.logWarn("HttpRestClientImpl", "Customer in maintenance mode");
                throw new AppFailureException();
            } else if ("METER_UNKNOWN".equals(errorMessage) || "METER_NOT_INSTALLED".equals(errorMessage) || "METER_IN_USE".equals(errorMessage) || "EXCHANGE_TIME_TO_EARLY".equals(errorMessage) || "EXCHANGE_TIME_TO_LATE".equals(errorMessage)) {
                AppLog.logWarn("HttpRestClientImpl", "Meter exchange failed: " + errorMessage);
                throw new DeviceException(errorMessage);
            } else if ("INTERNAL_SERVER_ERROR".equals(errorMessage)) {
                AppLog.logWarn("HttpRestClientImpl", "Internal server error");
                // Reported with status 500 regardless of the status code the server actually sent.
                throw new ApiStatusException(errorMessage, HttpURLConnection.HTTP_INTERNAL_ERROR);
            } else {
                AppLog.logWarn("HttpRestClientImpl", "Unknown server error: " + errorMessage);
            }
        }
        // Generic failure carrying the reason phrase and the real status. For example, a 404 with
        // an unrecognised code gives "Failed to call url: <url> - Not Found" with status 404 when
        // the server sends that phrase.
        throw new ApiStatusException("Failed to call url: " + url + " - " + response.getStatusLine().getReasonPhrase(), statusCode);
    }

    /**
     * Parses the error body as ErrorMessageData and returns its message. A missing response or
     * entity gives null, which checkResponse treats as no message. A body that maps to null gives
     * a descriptive text, and any exception while reading or parsing is logged and replaced by a
     * fixed text, so this method does not throw.
     */
    private String getErrorMessage(HttpResponse response) {
        if (response == null || response.getEntity() == null) {
            return null;
        }
        try {
            HttpEntity entity = response.getEntity();
            if (entity == null) {
                return "No HttpEntity in response: " + response.toString();
            }
            JsonReader reader = new JsonReader(new InputStreamReader(entity.getContent()));
            ErrorMessageData errorMessage = (ErrorMessageData) GsonProvider.getGson().fromJson(reader, ErrorMessageData.class);
            if (errorMessage == null) {
                return "Could not get error content from response." + entity.toString();
            }
            return errorMessage.getMessage();
        } catch (Exception e) {
            AppLog.logError("HttpRestClientImpl", "Failed to parse response error message: ", e);
            return "Failed to parse response error message";
        }
    }

    @Override
    public GatewaysData fetchGateways(SyncSession.SyncTask syncTask, long updateSequenceNo, int pageSize) {
        return (GatewaysData) getItemWithSeqNo("data/gateways", GatewaysData.class, syncTask, updateSequenceNo, pageSize);
    }

    @Override
    public DeltaSyncStatusData fetchMeasurePointsSyncStatus(SyncSession.SyncTask syncTask) {
        return (DeltaSyncStatusData) getItem("data/measurepoints/sync/status", DeltaSyncStatusData.class, syncTask);
    }

    @Override
    public DeltaSyncReferencesData fetchInfrastructuresReferences(SyncSession.SyncTask syncTask, long updateSequenceNo, int pageSize) {
        return (DeltaSyncReferencesData) getItemWithSeqNo("data/infrastructures/sync/references", DeltaSyncReferencesData.class, syncTask, updateSequenceNo, pageSize);
    }

    @Override
    public DeltaSyncStatusData fetchMetersSyncStatus(SyncSession.SyncTask syncTask) {
        return (DeltaSyncStatusData) getItem("data/stockmeters/sync/status", DeltaSyncStatusData.class, syncTask);
    }

    @Override
    public DeltaSyncStatusData fetchMtuMeterMapsSyncStatus(SyncSession.SyncTask syncTask) {
        return (DeltaSyncStatusData) getItem("data/mtumetermaps/sync/status", DeltaSyncStatusData.class, syncTask);
    }

    @Override
    public DeltaSyncReferencesData fetchMtuConfigurationsReferences(SyncSession.SyncTask syncTask, long updateSequenceNo, int pageSize) {
        return (DeltaSyncReferencesData) getItemWithSeqNo("data/mtuconfigurations/sync/references", DeltaSyncReferencesData.class, syncTask, updateSequenceNo, pageSize);
    }

    @Override
    public FeaturesData fetchFeatures(SyncSession.SyncTask syncTask) {
        return (FeaturesData) getItem("data/features", FeaturesData.class, syncTask);
    }

    @Override
    public MtuMeterMapsData fetchMtuMeterMaps(SyncSession.SyncTask syncTask, long updateSequenceNo, int pageSize) {
        return (MtuMeterMapsData) getItemWithSeqNo("data/mtumetermaps", MtuMeterMapsData.class, syncTask, updateSequenceNo, pageSize);
    }

    @Override
    public DeltaSyncStatusData fetchSyncStatus(SyncSession.SyncTask syncTask) {
        return (DeltaSyncStatusData) getItem("data/orders/sync/status", DeltaSyncStatusData.class, syncTask);
    }

    @Override
    public DeltaSyncStatusData fetchMeterDataPointIdentificationsSyncStatus(SyncSession.SyncTask syncTask) {
        // Unlike the other status calls, this one sends paging arguments fixed at sequence 0 and
        // page size 5000.
        return (DeltaSyncStatusData) getItemWithSeqNo("data/meterdatapointkamstrupuniqueidentifications/sync/status", DeltaSyncStatusData.class, syncTask, 0, 5000);
    }

    @Override
    public DeltaSyncReferencesData fetchOrderCommandOptionsReferences(SyncSession.SyncTask syncTask, long updateSequenceNo, int pageSize) {
        return (DeltaSyncReferencesData) getItemWithSeqNo("data/ordercommandoptions/sync/references", DeltaSyncReferencesData.class, syncTask, updateSequenceNo, pageSize);
    }

    @Override
    public MeterDataPointSelvomexUniqueIdentificationsData fetchMeterDataPointIdentifications(SyncSession.SyncTask syncTask, long updateSequenceNo, int pageSize) {
        return (MeterDataPointSelvomexUniqueIdentificationsData) getItemWithSeqNo("data/meterdatapointkamstrupuniqueidentifications", MeterDataPointSelvomexUniqueIdentificationsData.class, syncTask, updateSequenceNo, pageSize);
    }

    @Override
    public OrderCommandOptionsData fetchOrderCommandOptions(SyncSession.SyncTask syncTask, long updateSequenceNo, int pageSize) {
        // Same path and arguments as fetchOrderCommandOptionsV2; only the Gson target type
        // differs.
        return (OrderCommandOptionsData) getItemWithSeqNo("data/ordercommandoptions", OrderCommandOptionsData.class, syncTask, updateSequenceNo, pageSize);
    }

    @Override
    public OrderCommandOptionsDataV2 fetchOrderCommandOptionsV2(SyncSession.SyncTask syncTask, long updateSequenceNo, int pageSize) {
        return (OrderCommandOptionsDataV2) getItemWithSeqNo("data/ordercommandoptions", OrderCommandOptionsDataV2.class, syncTask, updateSequenceNo, pageSize);
    }

    @Override
    public MTUConfigurationsData fetchMtuConfigurations(SyncSession.SyncTask syncTask, long updateSequenceNo, int pageSize) {
        return (MTUConfigurationsData) getItemWithSeqNo("data/mtuconfigurations", MTUConfigurationsData.class, syncTask, updateSequenceNo, pageSize);
    }

    @Override
    public MetersData fetchMeters(SyncSession.SyncTask syncTask, long updateSequenceNo, int pageSize) {
        // Meters are read from the stockmeters path, as are their sync status and references.
        return (MetersData) getItemWithSeqNo("data/stockmeters", MetersData.class, syncTask, updateSequenceNo, pageSize);
    }

    @Override
    public GroupsData fetchGroups(SyncSession.SyncTask syncTask, long updateSequenceNo, int pageSize) {
        return (GroupsData) getItemWithSeqNo("data/groups", GroupsData.class, syncTask, updateSequenceNo, pageSize);
    }

    @Override
    public DeltaSyncStatusData fetchOrderCommandOptionsSyncStatus(SyncSession.SyncTask syncTask) {
        return (DeltaSyncStatusData) getItem("data/ordercommandoptions/sync/status", DeltaSyncStatusData.class, syncTask);
    }

    @Override
    public InfrastructuresData fetchInfrastructures(SyncSession.SyncTask syncTask, long updateSequenceNo, int pageSize) {
        return (InfrastructuresData) getItemWithSeqNo("data/infrastructures", InfrastructuresData.class, syncTask, updateSequenceNo, pageSize);
    }

    @Override
    public DeltaSyncStatusData fetchInfrastructuresSyncStatus(SyncSession.SyncTask syncTask) {
        return (DeltaSyncStatusData) getItem("data/infrastructures/sync/status", DeltaSyncStatusData.class, syncTask);
    }

    @Override
    public MeterUpdatePackagesData fetchMeterUpdatePackages(SyncSession.SyncTask syncTask) {
        return (MeterUpdatePackagesData) getItem("data/meterupdatepackages", MeterUpdatePackagesData.class, syncTask);
    }

    @Override
    public DeltaSyncStatusData fetchMtuConfigurationsSyncStatus(SyncSession.SyncTask syncTask) {
        return (DeltaSyncStatusData) getItem("data/mtuconfigurations/sync/status", DeltaSyncStatusData.class, syncTask);
    }

    @Override
    public DeltaSyncReferencesData fetchFrequencyLicensesReferences(SyncSession.SyncTask syncTask, long updateSequenceNo, int pageSize) {
        return (DeltaSyncReferencesData) getItemWithSeqNo("data/frequencylicenses/sync/references", DeltaSyncReferencesData.class, syncTask, updateSequenceNo, pageSize);
    }

    @Override
    public DeltaSyncStatusData fetchSyncStatusCheck(SyncSession.SyncTask syncTask) {
        // Reads the sync status of data/ordercommandstatuses; the status for orders comes from
        // fetchSyncStatus.
        return (DeltaSyncStatusData) getItem("data/ordercommandstatuses/sync/status", DeltaSyncStatusData.class, syncTask);
    }

    @Override
    public DeltaSyncStatusData fetchGatewaysSyncStatus(SyncSession.SyncTask syncTask) {
        return (DeltaSyncStatusData) getItem("data/gateways/sync/status", DeltaSyncStatusData.class, syncTask);
    }

    @Override
    public OrdersData fetchOrders(SyncSession.SyncTask syncTask, String orderId, long updateSequenceNo, int pageSize) {
        return (OrdersData) getItemByOrderIds("data/orders", OrdersData.class, syncTask, orderId, updateSequenceNo, pageSize);
    }

    @Override
    public DeltaSyncReferencesData fetchReferencesByKey(SyncSession.SyncTask syncTask, String orderId, long updateSequenceNo, int pageSize) {
        return (DeltaSyncReferencesData) getItemByOrderIds("data/orders/sync/references", DeltaSyncReferencesData.class, syncTask, orderId, updateSequenceNo, pageSize);
    }

    @Override
    public OrderCommandStatusesGroupedData fetchOrderCommandStatusesGrouped(SyncSession.SyncTask syncTask, String orderId, long updateSequenceNo, int pageSize) {
        // Command statuses are read grouped and filtered by the orderIds argument, while uploads
        // go per order to data/ordercommandstatuses/<orderId>.
        return (OrderCommandStatusesGroupedData) getItemByOrderIds("data/ordercommandstatuses", OrderCommandStatusesGroupedData.class, syncTask, orderId, updateSequenceNo, pageSize);
    }

    @Override
    public MeasurePointsData fetchMeasurePoints(SyncSession.SyncTask syncTask, String groupId, String orderId, long updateSequenceNo, int pageSize) {
        return (MeasurePointsData) getItemByGroupAndOrderIds("data/measurepoints", MeasurePointsData.class, syncTask, groupId, orderId, updateSequenceNo, pageSize);
    }

    @Override
    public MeterUpdatePackageFileData fetchMeterUpdatePackageFile(SyncSession.SyncTask syncTask, String updatePackageId) {
        // The package id is appended to the path as given. The file content comes back inside the
        // JSON object, so fetchItem holds all of it in memory in the parse tree before mapping.
        return (MeterUpdatePackageFileData) getItem("data/meterupdatepackagedata/" + updatePackageId, MeterUpdatePackageFileData.class, syncTask);
    }

    @Override
    public FrequencyLicensesData fetchFrequencyLicenses(SyncSession.SyncTask syncTask, long updateSequenceNo, int pageSize) {
        return (FrequencyLicensesData) getItemWithSeqNo("data/frequencylicenses", FrequencyLicensesData.class, syncTask, updateSequenceNo, pageSize);
    }

    @Override
    public DeltaSyncStatusData fetchFrequencyLicensesSyncStatus(SyncSession.SyncTask syncTask) {
        return (DeltaSyncStatusData) getItem("data/frequencylicenses/sync/status", DeltaSyncStatusData.class, syncTask);
    }

    @Override
    public DeltaSyncReferencesData fetchMeterDataPointIdentificationsReferences(SyncSession.SyncTask syncTask, long updateSequenceNo, int pageSize) {
        return (DeltaSyncReferencesData) getItemWithSeqNo("data/meterdatapointkamstrupuniqueidentifications/sync/references", DeltaSyncReferencesData.class, syncTask, updateSequenceNo, pageSize);
    }

    @Override
    public DeltaSyncReferencesData fetchGatewaysReferences(SyncSession.SyncTask syncTask, long updateSequenceNo, int pageSize) {
        return (DeltaSyncReferencesData) getItemWithSeqNo("data/gateways/sync/references", DeltaSyncReferencesData.class, syncTask, updateSequenceNo, pageSize);
    }

    @Override
    public DeltaSyncReferencesData fetchMtuMeterMapsReferences(SyncSession.SyncTask syncTask, long updateSequenceNo, int pageSize) {
        return (DeltaSyncReferencesData) getItemWithSeqNo("data/mtumetermaps/sync/references", DeltaSyncReferencesData.class, syncTask, updateSequenceNo, pageSize);
    }

    @Override
    public OrderListData fetchOrderList(SyncSession.SyncTask syncTask, long updateSequenceNo, int pageSize) {
        // Paged like the other delta reads, with updateSeqNo and maxCount as arguments.
        return (OrderListData) getItemWithSeqNo("data/orderlist", OrderListData.class, syncTask, updateSequenceNo, pageSize);
    }

    @Override
    public VersionData fetchVersion(SyncSession.SyncTask syncTask) {
        // Goes through the same GET path, so a status other than 200 or 201 throws here too, and a
        // VERSION_MISMATCH code in the error body becomes DefaultAppException.
        return (VersionData) getItem("data/api-version", VersionData.class, syncTask);
    }
}
