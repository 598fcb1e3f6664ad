/*
 * Runs a meter-reading order: it creates or reloads an order execution with one status row per
 * meter, registers reading providers whose callbacks feed persistence, and moves the order between
 * IN_PROGRESS, PAUSED and NO_ORDER_EXECUTION. Each successful reading is written under a savepoint
 * (register values, info codes, identification update) and then counted. Each failure raises the
 * meter's failed attempts. When reads plus failed meters equal the meter count, the order is
 * stopped. The session is cached in activeOrder; when that is empty, it is rebuilt from the one
 * stored execution with no end time, which is why setting end_time marks an order finished.
 * initialize must run before the other calls, since it creates the reading listener and the DAOs,
 * and a reader-device callback pauses, resumes or restarts data flow as the connection changes.
 */
package com.selvomex.readyapp.orderexecution;

import android.content.Context;
import android.os.Handler;
import android.os.PowerManager;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.support.DatabaseConnection;
import com.selvomex.androidutils.reader.ConnectDeviceType;
import com.selvomex.androidutils.reader.ReaderDevice;
import com.selvomex.androidutils.reader.ReaderDeviceCallback;
import com.selvomex.readyapp.App;
import com.selvomex.readyapp.AppConfig;
import com.selvomex.readyapp.util.AndroidUtils;
import com.selvomex.readyapp.util.AppPreferences;
import com.selvomex.readyapp.util.DateUtils;
import com.selvomex.readyapp.util.SoundManager;
import com.selvomex.readyapp.cache.CachedMeter;
import com.selvomex.readyapp.db.RecordDao;
import com.selvomex.readyapp.db.UuidGenerator;
import com.selvomex.readyapp.db.dao.MTUInfoCodeDao;
import com.selvomex.readyapp.db.model.InfoCodeDb;
import com.selvomex.readyapp.db.model.MTUInfoCode;
import com.selvomex.readyapp.db.model.MeterDataPointSelvomexUniqueIdentificationUpdate;
import com.selvomex.readyapp.db.model.MeterOrderStatus;
import com.selvomex.readyapp.db.model.OrderExecution;
import com.selvomex.readyapp.db.model.RegisterValue;
import com.selvomex.readyapp.meter.DeviceRepository;
import com.selvomex.readyapp.error.AppException;
import com.selvomex.readyapp.error.ResponseException;
import com.selvomex.readyapp.error.UnsupportedException;
import com.selvomex.readyapp.ui.map.InfoTextBuilder;

import java.sql.SQLException;
import java.sql.Savepoint;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import javax.inject.Inject;

import com.google.common.base.Stopwatch;
import app.util.AppLog;
import app.telegram.model.KmpPacket;
import f.b.b.match.ObisCodes;
import reader.protocol.command.ConfigResponse;
import telegram.TelegramSnapshot;

/**
 * Listeners are called in registration order on whichever thread raises the event. The only work
 * moved to another point in time is the delayed simulated reads, which run on the Handler's Looper
 * thread.
 */
public class OrderExecutionManager {

    /**
     * Static, so every instance shares it. It guards only the load path in getActiveOrder; the
     * fast path and all other writes to activeOrder happen outside it.
     */
    private static final Object ACTIVE_ORDER_LOCK = new Object();

    @Inject
    com.selvomex.androidutils.reader.ReaderManager readerConnection;

    @Inject
    com.selvomex.readyapp.db.MeterDataStore readingStore;

    @Inject
    com.selvomex.readyapp.cache.MeterRepository meterRepository;

    @Inject
    com.selvomex.readyapp.db.PersistenceManager databaseHelper;

    @Inject
    PowerManager powerManager;

    @Inject
    DeviceRepository deviceRepository;

    @Inject
    com.selvomex.readyapp.connection.KmpConnection kmpConnection;

    @Inject
    SoundManager soundManager;

    /**
     * Kept free of duplicates by addListener. The notify loops iterate this ArrayList directly, so
     * a listener must not add or remove listeners from inside a callback, or the loop fails with
     * ConcurrentModificationException.
     */
    private final List<OrderExecutionListener> listeners = new ArrayList<OrderExecutionListener>();

    public enum OrderExecutionState {
        IN_PROGRESS,
        PAUSED,
        NO_ORDER_EXECUTION;
    }

    /**
     * Filled by registerReadingProviders in the order standard, optional C2, then manual, and
     * emptied by unregisterReadingProviders. getCurrentSerial relies on that order.
     */
    List<OrderReader> readingProviders = new ArrayList<OrderReader>();
    /**
     * Cached session. Null means only that no order is loaded, not that none is stored, since
     * getActiveOrder and hasActiveOrder fall back to a query for an execution with no end time.
     */
    OrderExecutionSession activeOrder = null;

    private OrderExecutionState state = OrderExecutionState.NO_ORDER_EXECUTION;

    /**
     * Progress counters are reset to zero only by createOrder and raised only by the reading
     * listener callbacks. Resume does not reset them, so counts carry on across a pause.
     */
    private int telegramCount = 0;
    private int orderMeterFrameCount = 0;
    private int waitingFullFrameCount = 0;
    /**
     * False when every meter in the session is already readable. Start and resume then skip the
     * BCU connection check, and the failure callbacks never move the order to PAUSED.
     */
    private boolean canResume = true;

    /**
     * Cleared each time a session is created or loaded from the database.
     */
    public HashMap<String, Integer> attemptCounts = new HashMap<>();


    /**
     * A single instance reused across every registration, unlike the other providers, which are
     * built anew each time.
     */
    public final ManualReadingProvider manualReadingProvider = new ManualReadingProvider();

    private MeterReadingListener readingListener;
    private com.selvomex.readyapp.db.convert.EncryptingDao<RegisterValue, Integer> registerValueDao;
    private com.selvomex.readyapp.db.convert.EncryptingDao<MeterOrderStatus, Integer> meterOrderStatusDao;
    private MTUInfoCodeDao mtuInfoCodeDao;
    private Dao<InfoCodeDb, Integer> infoCodeDao;

    /**
     * Copied from the keep-info-codes-while-reading preference by createOrder and resumeOrder. A
     * changed preference therefore takes effect only at the next start or resume; notifyMeterRead
     * uses it to pick the sound.
     */
    private boolean c2Enabled;
    /**
     * Set by requestStop. The delayed simulated-read task only works while this is true, and pause
     * and stop clear it so pending tasks return without reading.
     */
    private boolean stopRequested = false;


    /**
     * Field injection happens here. The DAOs and the reading listener are set only by initialize,
     * which must be called before starting or resuming an order.
     */
    public OrderExecutionManager(Context context) {
        ((App) context).getAppDatabase().inject(this);
    }

    /**
     * Releases the wake lock, then tells listeners onOrderStopped.
     */
    private void notifyOrderStopped() {
        AndroidUtils.releaseWakeLock();
        ReadingCounters.retryCount = activeOrder.getReadCount();
        ReadingCounters.maxRetryCount = activeOrder.getNotificationCount();
        for (OrderExecutionListener listener : listeners) {
            listener.onOrderStopped(activeOrder);
        }
    }

    private void notifyOrderPaused() {
        AndroidUtils.releaseWakeLock();
        for (OrderExecutionListener listener : listeners) {
            listener.onOrderPaused(activeOrder);
        }
    }

    /**
     * The start and resume notifications acquire the wake lock. Stop, pause and the connection-lost
     * notification release it.
     */
    private void notifyOrderStarted() {
        AndroidUtils.acquireWakeLock(powerManager);
        for (OrderExecutionListener listener : listeners) {
            listener.onOrderStarted(activeOrder);
        }
    }

    private void notifyOrderResumed() {
        AndroidUtils.acquireWakeLock(powerManager);
        for (OrderExecutionListener listener : listeners) {
            listener.onOrderResumed(activeOrder);
        }
    }

    private void clearStopRequested() {
        this.stopRequested = false;
    }

    /**
     * Each provider is handed the manager's listener as its callback and then reset. The list is
     * then emptied, so the next registerReadingProviders starts from nothing and no provider is
     * registered twice.
     */
    private void unregisterReadingProviders() {
        for (OrderReader readingProvider : readingProviders) {
            readingProvider.setCallback(readingListener);
            readingProvider.reset();
        }
        readingProviders.clear();
        AppLog.logInfo("OrderExecutionManager", "Reading providers unregistered");
    }

    private void updateC2Flag() {
        this.c2Enabled = AppPreferences.isKeepInfoCodesWhileReading();
    }

    /**
     * Resets the cached session and state first, so calling it again drops an in-memory order
     * without touching the database.
     */
    public void initialize() {
        try {
            activeOrder = null;
            state = OrderExecutionState.NO_ORDER_EXECUTION;
            readingListener = new MeterReadingListener();
            registerValueDao = (com.selvomex.readyapp.db.convert.EncryptingDao<RegisterValue, Integer>) databaseHelper.getDao(RegisterValue.class);
            meterOrderStatusDao = (com.selvomex.readyapp.db.convert.EncryptingDao<MeterOrderStatus, Integer>) databaseHelper.getDao(MeterOrderStatus.class);
            mtuInfoCodeDao = databaseHelper.getTypedDao(MTUInfoCode.class);
            infoCodeDao = databaseHelper.getTypedDao(InfoCodeDb.class);
        } catch (SQLException e) {
            AppLog.logError("OrderExecutionManager", "Error initializing DAOs", e);
        }

        // Check if there is an incomplete order, and set the state to PAUSED
        try {
            // activeOrder was just cleared, so only a stored execution with no end time can make
            // this true. The order then waits as PAUSED for resumeOrder.
            if (hasActiveOrder()) {
                state = OrderExecutionState.PAUSED;
            }
        } catch (Exception ex) {
            AppLog.logError("OrderExecutionManager", "Error checking if any incomplete orders exist", ex);
        }
    }

    public boolean isCanResume() {
        return this.canResume;
    }

    boolean isBcuConnected() {
        // In low power mode this reports a connection whatever the reader does, which also turns
        // off the BCU checks in start, resume and the device callbacks.
        return readerConnection.isConnectedTo(ConnectDeviceType.BCU) || AppConfig.isLowPowerMode;
    }

    public boolean isReaderBusy() {
        return readerConnection.isAnyMBusDataActive();
    }

    protected void notifyConnectionRestored() {
        for (OrderExecutionListener listener : listeners) {
            listener.onConnectionRestored(activeOrder);
        }
    }

    protected void notifyConnectionLost() {
        AndroidUtils.releaseWakeLock();
        for (OrderExecutionListener listener : listeners) {
            listener.onConnectionLost(activeOrder);
        }
    }

    protected void notifyProgressChanged() {
        for (OrderExecutionListener listener : listeners) {
            listener.onProgress(telegramCount, orderMeterFrameCount, waitingFullFrameCount);
        }
    }

    /**
     * Leaves the stored execution's end_time null, so getActiveOrder can find it again on resume.
     * Providers, the connection listener, scanning and MBus data are all stopped before listeners
     * hear of the pause.
     */
    public void pauseOrder() {
        AppLog.logDebug("OrderExecutionManager", "Pause OrderExecution");
        clearStopRequested();
        state = OrderExecutionState.PAUSED;
        unregisterReadingProviders();
        readerConnection.removeConnectionListener(connectionListener);
        readerConnection.stopScanning();
        readerConnection.stopMbusData();
        notifyOrderPaused();
    }

    /**
     * Throws UnsupportedException when no cached or stored order exists. Throws AppException when
     * some pending meter is not readable and the BCU link is absent. In both cases nothing is
     * started.
     */
    public void resumeOrder() throws AppException, UnsupportedException {
        updateC2Flag();
        activeOrder = getActiveOrder();
        if (activeOrder == null) {
            state = OrderExecutionState.NO_ORDER_EXECUTION;
            throw new UnsupportedException();
        }
        // Example: with three pending meters of which one is not readable,
        // allPendingMetersReadable is false, so canResume becomes true and the BCU check applies.
        canResume = !activeOrder.allPendingMetersReadable();
        if (isCanResume() && !isBcuConnected()) {
            AppLog.logInfo("OrderExecutionManager", "Cannot resume order. Not connected to BCU.");
            throw new AppException();
        }

        readerConnection.startScanning();
        // Providers and the connection listener are removed before being added again. Resuming an
        // order that is already running, as the device callback can do, therefore leaves exactly
        // one registration of each.
        unregisterReadingProviders();
        readerConnection.removeConnectionListener(connectionListener);
        readerConnection.addConnectionListener(connectionListener);
        // The C2 choice is taken from the stored execution, where createOrder saved it.
        registerReadingProviders(activeOrder.orderExecution.c2ReadingsEnabled);
        readerConnection.startMbusData();
        state = OrderExecutionState.IN_PROGRESS;
        notifyOrderResumed();
    }

    public void release() {
        unregisterReadingProviders();
        readerConnection.removeConnectionListener(connectionListener);
        registerValueDao = null;
        meterOrderStatusDao = null;
        infoCodeDao = null;
        mtuInfoCodeDao = null;
    }

    /**
     * Stops nothing by itself. With an order loaded, it schedules the first simulated read one
     * second later.
     */
    public void requestStop() {
        this.stopRequested = true;
        if (activeOrder != null) {
            scheduleNextRead(1000);
        }
    }

    /**
     * May be called with no order loaded; it then only tears down providers and MBus data and
     * returns, leaving state as it was.
     */
    public void stopOrder() {
        AppLog.logDebug("OrderExecutionManager", "Stop OrderExecution");
        unregisterReadingProviders();
        readerConnection.removeConnectionListener(connectionListener);
        readerConnection.stopMbusData();
        clearStopRequested();

        if (activeOrder == null) {
            return;
        }

        // Update order with end time
        try {
            // An execution with no persisted reading and no failed meter is deleted. Otherwise
            // endTime is set, so the end_time IS NULL lookups no longer return it. Example: zero
            // reads and one failed meter still gets an end time.
            if (activeOrder.getReadCount() == 0 && activeOrder.getFailedMeterCount() == 0) {
                // An empty order execution encountered. Will not persist.
                databaseHelper.getTypedDao(OrderExecution.class).delete(activeOrder.orderExecution);
            } else {
                activeOrder.orderExecution.endTime = new Date();
                databaseHelper.getDao(OrderExecution.class).update(activeOrder.orderExecution);
            }
        } catch (SQLException e) {
            AppLog.logError("OrderExecutionManager", "Error stopping order", e);
            // Wrapped as unchecked to keep the method free of checked exceptions. State and
            // activeOrder stay as they were, and listeners get no stop notification.
            throw new RuntimeException(e);
        }

        readerConnection.stopScanning();
        readerConnection.stopMbusData();
        state = OrderExecutionState.NO_ORDER_EXECUTION;
        // Listeners receive onOrderStopped while activeOrder is still set, and it is cleared
        // only afterwards. This also copies the read and notification counts into ReadingCounters.
        notifyOrderStopped();
        activeOrder = null;
    }

    /**
     * Clears the cached order details.
     */
    public void clearOrder() {
        activeOrder = null;
    }

    /**
     * Called for its side effect of loading the session from the database and caching it.
     */
    public void ensureActiveOrder() {
        getActiveOrder();
    }

    public OrderExecutionSession getActiveOrder() {
        // Unsynchronized fast path. Only the load itself is serialized, and the second check
        // inside the lock returns a session that another thread loaded meanwhile.
        if (activeOrder != null) return activeOrder;
        synchronized (ACTIVE_ORDER_LOCK) {
            if (activeOrder != null) return activeOrder;
            activeOrder = null;

            try {

                Stopwatch stopWatch = Stopwatch.createStarted();

                // Reads the high-priority info codes setting, falling back to
                // AppConfig.alarmNames, and passes it on at every load.
                String criticalInfoCodes = databaseHelper.getSecureString("high_priority_info_codes", AppConfig.alarmNames);
                OrderExecutionUtil.setInfoCodesToNotify(criticalInfoCodes);

                AppLog.logInfo("OrderExecutionManager", "Looking up active order...");
                PreparedQuery<OrderExecution> filter = databaseHelper.getTypedDao(OrderExecution.class).queryBuilder().where().isNull("end_time").prepare();
                List<OrderExecution> activeExecutions = databaseHelper.queryListWithOption(OrderExecution.class, filter, false);
                OrderExecution orderExecution = null;
                // Exactly one open execution is required. Zero, or more than one, leaves
                // orderExecution null, so nothing is cached and null is returned.
                if (activeExecutions != null && activeExecutions.size() == 1) {
                    orderExecution = activeExecutions.get(0);
                }

                if (orderExecution != null) {

                    // Status rows are matched by the stored execution id; the column name is used
                    // exactly as written in the table.
                    PreparedQuery<MeterOrderStatus> statusFilter = databaseHelper.getTypedDao(MeterOrderStatus.class).queryBuilder().where().eq("order_exection_id", orderExecution.id).prepare();
                    List<MeterOrderStatus> orderExecutionStatus = databaseHelper.queryListWithOption(MeterOrderStatus.class, statusFilter, false);

                    HashMap<String, OrderMeter> orderMeters = new HashMap<>();

                    AppLog.logInfo("OrderExecutionManager", "Loading meters for order execution...");
                    // Only meters returned by getMeters can join the session. Status
                    // rows whose meter is missing from that list are dropped, so the session can
                    // hold fewer meters than the stored order.
                    List<CachedMeter> meterCache = this.meterRepository.getMeters();
                    // Indexed by meter id, so each status row finds its meter with one lookup
                    // instead of scanning the cache.
                    HashMap<Integer, CachedMeter> meterMap = new HashMap<>(meterCache.size());
                    for (CachedMeter m : meterCache) {
                        meterMap.put(m.meterId, m);
                    }

                    for (MeterOrderStatus status : orderExecutionStatus) {
                        CachedMeter meter = meterMap.get(status.meterId);
                        if (meter != null) {
                            // Keyed by serial number, so two cached meters that share a serial
                            // leave only the last one in the session.
                            orderMeters.put(meter.serialNumber, new OrderMeter(status, meter));
                        }
                    }

                    AppLog.logInfo("OrderExecutionManager", "Loading meters for order execution finished");
                    activeOrder = new OrderExecutionSession(orderExecution, orderMeters);
                    attemptCounts.clear();
                } else {
                    AppLog.logInfo("OrderExecutionManager", "No order execution found");
                }
                AppLog.logInfo("OrderExecutionManager", "Loaded active order in: " + stopWatch.toString());
            } catch (SQLException e) {
                // A database error is only logged, and the method returns whatever activeOrder
                // holds, normally null. Callers must handle a null session.
                AppLog.logError("OrderExecutionManager", "Exception getting active order exectuion request", e);
            }
            return activeOrder;
        }
    }

    public boolean isC2Enabled() {
        return this.c2Enabled;
    }

    public String getCurrentSerial() {
        // Providers are asked in registration order, so the standard provider's text wins over the
        // C2 and manual ones. Null means that no provider reports any text.
        for (OrderReader readingProvider : readingProviders) {
            String serial = readingProvider.getStatusText();
            if (serial != null) return serial;
        }
        return null;
    }

    public OrderExecutionState getState() {
        return state;
    }

    /**
     * The boolean is passed on as createOrder's c2ReadingsEnabled argument. It therefore decides
     * whether the C2 provider is registered and is saved on the execution.
     */
    public void startOrderForMeter(CachedMeter meter, boolean setSavePointForTransaction) throws AppException, ResponseException, com.selvomex.readyapp.error.AuthException, SQLException {
        List<CachedMeter> meters = new ArrayList<>();
        meters.add(meter);
        this.createOrder(true, meters, setSavePointForTransaction);
    }

    /**
     * Unlike the single-meter path, this fails with AuthException while another order is open.
     */
    public void startOrder(List<CachedMeter> meters, boolean c2ReadingsEnabled) throws AppException, ResponseException, com.selvomex.readyapp.error.AuthException, SQLException {
        this.createOrder(false, meters, c2ReadingsEnabled);
    }

    /**
     * Steps run in this order: validate, build the session in memory, check the BCU link, reset
     * counters, write the execution and statuses under one savepoint, register the listener and
     * providers, and only then start MBus data and announce the start.
     */
    private void createOrder(boolean singleMeter, List<CachedMeter> meters, boolean c2ReadingsEnabled) throws AppException, ResponseException, com.selvomex.readyapp.error.AuthException, SQLException {

        updateC2Flag();

        // Only multi-meter orders are refused while another order is open. A single-meter read
        // goes ahead and later replaces the cached session.
        if (!singleMeter && hasActiveOrder()) {
            throw new com.selvomex.readyapp.error.AuthException();
        }

        if (meters == null || meters.size() == 0) {
            throw new ResponseException();
        }

        // Meters with the same serial collapse into one map entry, so the session can count fewer
        // meters than the list given.
        HashMap<String, OrderMeter> orderMeters = new HashMap<>(meters.size());
        for (CachedMeter meter : meters) {
            OrderMeter orderMeter = new OrderMeter(new MeterOrderStatus(), meter);
            orderMeters.put(meter.serialNumber, orderMeter);
        }
        OrderExecutionSession session = new OrderExecutionSession(new OrderExecution(), orderMeters);
        canResume = !session.allMetersReadable();
        if (isCanResume() && !isBcuConnected()) {
            AppLog.logInfo("OrderExecutionManager", "Cannot start order. Not connected to BCU.");
            throw new AppException();
        }

        readerConnection.startScanning();

        ReadingCounters.retryCount = 0;
        ReadingCounters.maxRetryCount = 0;
        telegramCount = 0;
        orderMeterFrameCount = 0;
        waitingFullFrameCount = 0;
        // Listeners see zeroed progress before any database write, even if that write later fails.
        notifyProgressChanged();

        ConnectionSource cs = databaseHelper.getHelper().getConnectionSource();
        DatabaseConnection connection = cs.getReadWriteConnection(null);
        // Every row of the new order is created under this savepoint. A failure therefore leaves
        // neither the execution nor a partial set of statuses.
        final Savepoint sp = connection.setSavePoint("CREATE_ORDER");

        try {
            OrderExecution orderExecution = session.orderExecution;
            orderExecution.startTime = new Date();
            orderExecution.c2ReadingsEnabled = c2ReadingsEnabled; // save for resume

            if (singleMeter) {
                // A single read has an end time from the start, so the end_time IS NULL queries
                // never return it. That is why it is cached directly below instead of being
                // loaded.
                orderExecution.endTime = new Date(); //used to distinguish a single stand alone read.
            }

            orderExecution.syncId = UuidGenerator.generateUuid();
            databaseHelper.getDao(OrderExecution.class).create(orderExecution);

            RecordDao orderExecutionStatusDao = databaseHelper.getDao(MeterOrderStatus.class);
            for (CachedMeter meter : meters) {
                // Each status object is the one held by the session's OrderMeter, so the meter id
                // and execution set here are seen by the session too.
                MeterOrderStatus status = orderMeters.get(meter.serialNumber).getStatus();
                status.meterId = meter.meterId;
                status.orderExecution = orderExecution;
                orderExecutionStatusDao.create(status);
            }
            // Committed before the providers are registered, because registerReadingProviders
            // calls getActiveOrder, which for a multi-meter order loads the session from these
            // rows.
            connection.commit(sp);

            if (singleMeter) {  //Set the active order
                activeOrder = session;
            }

            attemptCounts.clear();

            readerConnection.addConnectionListener(connectionListener);
            registerReadingProviders(c2ReadingsEnabled);
        } catch (SQLException e) {
            // On this path state, listeners and providers are left alone, but scanning has already
            // started and the progress counters are already zero.
            connection.rollback(sp);
            AppLog.logError("OrderExecutionManager", "Error creating order", e);
            throw e;
        }

        readerConnection.startMbusData();
        state = OrderExecutionState.IN_PROGRESS;
        notifyOrderStarted();
    }

    /**
     * Unknown listeners are ignored; only an actual removal is logged.
     */
    public void removeListener(OrderExecutionListener listener) {
        if (listeners.contains(listener)) {
            AppLog.logWarn("OrderExecutionManager", "Listener unregistered: " + listener.toString());
            listeners.remove(listener);
        }
    }

    /**
     * Runs inside persistReading's savepoint and opens none of its own, so any exception here
     * rolls back the whole reading.
     */
    private void persistRegisterValues(PendingMeterReading reading) throws SQLException {
        if (reading == null) throw new IllegalArgumentException("Missing reading");

        OrderMeter meter = reading.getMeter();

        readingStore.saveMeterProtocolData(meter.meter, reading.source, reading.telegram, reading.statusText, reading.label);

        // Must come before the register loop, since persistInfoCode copies this readTime into each
        // info-code row.
        reading.getStatus().readTime = reading.readTime;
        meterOrderStatusDao.update(reading.getStatus());

        InfoTextBuilder infoBuilder = new InfoTextBuilder();

        for (RegisterValue registerValue : reading.registerValues) {
            registerValueDao.create(registerValue);

            // Every register value is stored. Info codes also go to the info-code table, and may
            // refresh the meter's extra text from its measure points.
            boolean isInfoCode = ObisCodes.isInfoCode(registerValue.obisCode);
            if (isInfoCode) {
                persistInfoCode(meter.meter, meter, registerValue);

                if (meter.ensureExtraText()) {
                    meter.setExtraText(infoBuilder.buildInfoCodesText(meter.meter.measurePoints));
                }
            }
        }
    }

    private void saveUniqueIdentification(PendingMeterReading reading) {
        if (reading == null) throw new IllegalArgumentException("Missing reading");
        // A reading without status text writes no identification update.
        if (reading.statusText == null) return;

        try {
            MeterDataPointSelvomexUniqueIdentificationUpdate update = new MeterDataPointSelvomexUniqueIdentificationUpdate();
            update.timestamp = DateUtils.formatTimestamp(reading.readTime);
            // A non-numeric status text throws NumberFormatException, which the SQLException catch
            // does not take. It reaches persistReading before the commit and rolls the reading
            // back.
            update.gatewaySerialNumber = Integer.parseInt(reading.statusText);
            update.gatewayManufacturer = reading.detail;
            update.meterSerialNumber = reading.getMeterId();
            update.meterManufacturer = reading.label;
            // Only exactly one created row counts as success, and only then is the cached meter
            // updated from it.
            if (databaseHelper.getTypedDao(MeterDataPointSelvomexUniqueIdentificationUpdate.class).create(update) != 1) {
                AppLog.logError("OrderExecutionManager", "Failed to save MeterDataPointSelvomexUniqueIdentificationUpdate", null);
            } else {
                meterRepository.applyUniqueIdUpdate(update);
            }
        } catch (SQLException e) {
            AppLog.logError("OrderExecutionManager", "Failed to save MeterDataPointSelvomexUniqueIdentificationUpdate", e);
        }
    }


    /**
     * Uses the same rule as getActiveOrder: true only for a cached session or for exactly one
     * stored execution without an end time. A query error reads as false.
     */
    public boolean hasActiveOrder() {
        if(activeOrder != null) return true;

        try {
            PreparedQuery<OrderExecution> filter = databaseHelper.getTypedDao(OrderExecution.class).queryBuilder().where().isNull("end_time").prepare();
            List<OrderExecution> activeExecutions = databaseHelper.queryListWithOption(OrderExecution.class, filter, false);
            OrderExecution orderExecution = null;
            if (activeExecutions != null && activeExecutions.size() == 1) {
                orderExecution = activeExecutions.get(0);
            }
            return orderExecution != null;
        } catch (SQLException se) {
            AppLog.logError("OrderExecutionManager", "Exception getting order execution", se);
        }

        return false;
    }

    /**
     * Changes the in-memory status and writes it back under its own savepoint. A serial that is
     * not in the session is only traced.
     */
    private void incrementFailedAttempts(String serial) throws SQLException {
        AppLog.logInfo("OrderExecutionManager", "incrementAndPersistFailedAttempt: " + serial);
        OrderMeter meter = activeOrder.getMeter(serial);

        if (meter == null) {
            AppLog.logTrace("OrderExecutionManager", "OrderExecutionRequestMeter not found for: " + serial);
            return;
        }

        int oldFailedAttempts = meter.getStatus().failedAttempts;
        ConnectionSource cs = databaseHelper.getHelper().getConnectionSource();
        DatabaseConnection connection = cs.getReadWriteConnection(null);
        final Savepoint sp = connection.setSavePoint("SAVE_FAILED_ATTEMPTS");

        try {
            meter.getStatus().failedAttempts = meter.getStatus().failedAttempts + 1;
            meterOrderStatusDao.update(meter.getStatus());
            connection.commit(sp);
        } catch (Exception e) {
            // Restores the in-memory count so the session stays in step with the rolled-back row.
            meter.getStatus().failedAttempts = oldFailedAttempts;
            connection.rollback(sp);
            AppLog.logErrorWithThrowable("OrderExecutionManager", "Failed persisting failedAttempts, rolling back: " + e, e);
            throw e;
        }
    }

    private void persistReading(PendingMeterReading reading) throws SQLException {
        if (reading == null) throw new IllegalArgumentException("Missing reading");
        AppLog.logInfo("OrderExecutionManager", "persistReading: " + reading.getMeterId());

        ConnectionSource cs = databaseHelper.getHelper().getConnectionSource();
        DatabaseConnection connection = cs.getReadWriteConnection(null);
        final Savepoint sp = connection.setSavePoint("SAVE_METER_RESULT");
        // Records whether the savepoint was committed, because work after the commit (counting,
        // notifying, a possible stop) must not trigger a rollback.
        boolean committed = false;

        try {
            OrderMeter meter = reading.getMeter();
            if (meter == null)
                throw new NullPointerException("Reading could not be persistet. OrderExecutionRequestMeter was null");

            persistRegisterValues(reading);

            saveUniqueIdentification(reading);

            connection.commit(sp);
            committed = true;

            activeOrder.incrementReadCount();  // increments the number of readings persisted for the active order
            notifyMeterRead(meter);

            // Example: with five meters, three read and one failed, this fifth outcome makes
            // doneCount 5 and stops the order.
            int doneCount = activeOrder.getReadCount() + activeOrder.getFailedMeterCount();
            if(doneCount == activeOrder.getMeterCount()) {
                stopOrder();
            }
            AppLog.logInfo("OrderExecutionManager", "persistReading: completed");
        } catch (Exception e) {
            // After the commit the reading is stored, so later errors are only logged and are not
            // reported as a failed meter.
            if (committed) {
                AppLog.logError("OrderExecutionManager", "Error after reading was persisted: " + e, e);
                return;
            }
            // Clears the readTime set by persistRegisterValues, so the in-memory status matches
            // the rolled-back row.
            reading.getStatus().readTime = null;
            AppLog.logError("OrderExecutionManager", "Failed persisting reading, rolling back: " + e, e);
            connection.rollback(sp);
            // Rethrown so that onReadingReady turns it into onMeterReadingFailed for this meter.
            throw(e);
        }
    }

    /**
     * Uses the same savepoint pattern as persistReading for one MTU info-code row. A failure is
     * rethrown for onInfoCode to report as a failed read.
     */
    private void persistMtuInfoCode(MTUInfoCode mtuInfoCode) throws SQLException {
        if(mtuInfoCode == null) throw new IllegalArgumentException("Missing mtuInfoCode");
        AppLog.logInfo("OrderExecutionManager", "persistMTUInfoCode: " + mtuInfoCode.serialNumber);

        ConnectionSource cs = databaseHelper.getHelper().getConnectionSource();
        DatabaseConnection connection = cs.getReadWriteConnection(null);
        final Savepoint sp = connection.setSavePoint("SAVE_METER_RESULT");

        try {
            mtuInfoCodeDao.create(mtuInfoCode);
            connection.commit(sp);
            AppLog.logInfo("OrderExecutionManager", "persistMTUInfoCode: completed");
        } catch (Exception e) {
            AppLog.logError("OrderExecutionManager", "Failed persisting mtuInfoCode, rolling back: " + e, e);
            connection.rollback(sp);
            throw(e);
        }
    }

    private void persistInfoCode(CachedMeter cachedMeter, OrderMeter meter, RegisterValue registerValue) throws SQLException {
        // Throws ArithmeticException when the value is not an exact int, which aborts the whole
        // reading inside persistReading's savepoint.
        String infoCode = String.valueOf(registerValue.value.intValueExact());
        InfoCodeDb db = new InfoCodeDb();
        // The row takes the meter id as its id, with the order execution's id and the read time
        // set just before in persistRegisterValues.
        db.id = cachedMeter.meterId;
        db.orderExecutionId = meter.status.orderExecution.id;
        db.infoCode = infoCode;
        db.obisCode = registerValue.obisCode;
        db.readTime = meter.status.readTime;

        meterRepository.saveInfoCode(db, cachedMeter);

        // The row is kept and counted as a notification only while the meter still has measure
        // points after saveInfoCode; otherwise it is deleted.
        if (cachedMeter.measurePoints.size() > 0) {
            infoCodeDao.createOrUpdate(db);
            activeOrder.incrementNotificationCount();
        } else {
            infoCodeDao.delete(db);
        }
    }

    protected void notifyMeterRead(OrderMeter meter) {
        AppLog.logInfo("OrderExecutionManager", "onMeterRead(internal): " + meter.getId());

        if(soundManager != null) {
            // Short-circuits: with the flag off, ensureExtraText is not called and the laser sound
            // plays.
            boolean hasCritical = c2Enabled && meter.ensureExtraText();

            if(hasCritical) {
                soundManager.playInfoSound();
            } else {
                soundManager.playLaserSound();
            }
        }

        for (OrderExecutionListener listener : listeners) {
            listener.onMeterRead(meter);
        }
    }

    /**
     * A listener that is already present is not added again, so each one gets one call per event.
     */
    public void addListener(OrderExecutionListener listener) {
        if (!listeners.contains(listener)) {
            AppLog.logInfo("OrderExecutionManager", "Listener registered: " + listener.toString());
            listeners.add(listener);
        }
    }

    private void registerReadingProviders(boolean c2ReadingEnabled) {
        // Calls getActiveOrder, so a session must already be cached or stored. createOrder commits
        // its rows first for this reason.
        StandardReadingProvider standardReadingProvider = new StandardReadingProvider(App.getInstance(), getActiveOrder());
        standardReadingProvider.addListener(readingListener);
        readingProviders.add(standardReadingProvider);
        AppLog.logInfo("OrderExecutionManager", "Standard Reading Provider registered");

        if (c2ReadingEnabled) {
            C2ReadingProvider c2ReadingProvider = new C2ReadingProvider(kmpConnection, readerConnection, deviceRepository, getActiveOrder(), meterRepository);
            c2ReadingProvider.addListener(readingListener);
            readingProviders.add(c2ReadingProvider);
            AppLog.logInfo("OrderExecutionManager", "C2 Reading Provider registered");
        }

        manualReadingProvider.addListener(readingListener);
        readingProviders.add(manualReadingProvider);
        AppLog.logInfo("OrderExecutionManager", "Manual Reading Provider registered");
    }

    /**
     * Registered while an order runs. It turns reader events into a pause, lost or restored
     * notices, an automatic resume, or a restart of MBus data.
     */
    private final ReaderDeviceCallback connectionListener = new ReaderDeviceCallback() {

        @Override
        public void onDeviceUpdated(ReaderDevice d) {
        }

        @Override
        public void onDeviceFailed(ReaderDevice d) {
            AppLog.logTrace("OrderExecutionManager", "onConnectionLost() : " + d.getName());

            // All four conditions must hold; in low power mode, or when no meter needs the BCU,
            // the order keeps running. Only the state changes here, and providers stay registered,
            // unlike in pauseOrder.
            if (isCanResume() && !isBcuConnected() && state == OrderExecutionState.IN_PROGRESS && !AppConfig.isLowPowerMode) {
                state = OrderExecutionState.PAUSED;
                notifyConnectionLost();
            }
        }

        @Override
        public void onDeviceLost(ReaderDevice d) {
            AppLog.logTrace("OrderExecutionManager", "onConnectFailed()");
            if (isCanResume() && !isBcuConnected() && state == OrderExecutionState.IN_PROGRESS && !AppConfig.isLowPowerMode) {
                state = OrderExecutionState.PAUSED;
                notifyConnectionLost();
            }
        }

        @Override
        public void onDeviceRetrying(ReaderDevice d) {
            AppLog.logTrace("OrderExecutionManager", "onConnectedAndReady(). State: " + state.toString());
            // Acts only while IN_PROGRESS. Without a BCU link it reports the loss but keeps the
            // state.
            if (state == OrderExecutionState.IN_PROGRESS) {
                if (!readerConnection.isConnectedTo(ConnectDeviceType.BCU)) {
                    notifyConnectionLost();
                } else { //Connected to BCU
                    // Resume is skipped while MBus data is active. Listeners are told the
                    // connection is restored either way.
                    if(!isReaderBusy()) {
                        try {
                            resumeOrder();
                            AppLog.logTrace("OrderExecutionManager", "Order execution automatically resumed");
                        } catch (AppException | UnsupportedException e) {
                            AppLog.logTrace("OrderExecutionManager", "Not possible to resume order execution after reconnect:" + e);
                        }
                    }
                    notifyConnectionRestored();
                }
            }
        }

        @Override
        public void onDeviceConnectionChanged(ReaderDevice d, boolean c) {
        }

        @Override
        public void onFrameReceived(ReaderDevice d, byte[] consumed, KmpPacket packet) {
        }

        @Override
        public void onFrameSent(ReaderDevice d, byte[] consumed, TelegramSnapshot t) {
            // Restarts MBus data when a config response passes while an order is loaded and no
            // data flow is active.
            if (t instanceof ConfigResponse) {
                if (activeOrder != null && !readerConnection.isAnyMBusDataActive()) {
                    AppLog.logTrace("OrderExecutionManager", "MBusData Stopped while order is active");
                    readerConnection.startMbusData();
                }
            }
        }
    };

    // Simulates reads of the pending meters, one at a time after a delay
    private void scheduleNextRead(int delayMillis) {

        // new Handler() binds to the calling thread's Looper, so requestStop must be called from a
        // thread that has one. The runnable and every rescheduled successor run on that thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Returns unless a stop was requested and an order is loaded. pause and stop clear
                // the flag, which ends the chain.
                if (!stopRequested || activeOrder == null) return;
                Random random = new Random();
                List<OrderMeter> meters = getActiveOrder().getPendingMeters();

                int count = meters.size();

                // Two pending meters give a 10000 ms pause before the last one. Any other count
                // gives 0 to 90 ms in steps of 10.
                int nextDelayMillis = count == 2 ? 10000 : new Random().nextInt(10) * 10;

                if(count >= 1) {
                    // With one meter the index is 0. Otherwise random.nextInt(count - 1) gives 0
                    // to count - 2; for example, with three pending meters, index 0 or 1.
                    OrderMeter orderOrderMeter = meters.remove(count == 1 ? 0 : random.nextInt(count - 1));

                    OrderExecutionUtil.saveSimulatedMeterRead(OrderExecutionManager.this, databaseHelper, meterRepository, activeOrder, orderOrderMeter.meter);

                    // Reschedules only while at least two meters were pending, so the chain ends
                    // once the last one is read.
                    if (count >= 2) {
                        scheduleNextRead(nextDelayMillis);
                    }
                }

            }
        }, delayMillis);
    }

    /**
     * One callback is shared by every registered provider. It turns provider events into
     * persistence, failure counting, progress counters and listener notifications.
     */
    private class MeterReadingListener implements MeterReadCallback {

        /**
         * Each committed reading goes through persistReading, and any failure there is routed to
         * onMeterReadingFailed.
         */
        @Override
        public void onReadingReady(PendingMeterReading reading) {
            AppLog.logInfo("OrderExecutionManager", "onMeterRead: " + reading.getMeterId());

            try {
                persistReading(reading);
            } catch (Exception e) {
                AppLog.logErrorWithThrowable("OrderExecutionManager", "Unable to persist reading: " + e, e);
                onMeterReadingFailed(reading.getMeterId());
            }
        }

        /**
         * Forwarded to listeners as onMeterReadEnded.
         */
        @Override
        public void onMeterReadingEnded(String serial) {
            AppLog.logInfo("OrderExecutionManager", "onMeterReadingStopped: " + serial);
            for (OrderExecutionListener listener : listeners) {
                listener.onMeterReadEnded(serial);
            }
        }

        @Override
        public void onMeterReadingFailed(String serial) {
            AppLog.logInfo("OrderExecutionManager", "onMeterReadingFailed: " + serial);

            try {
                // The failure is counted before listeners are told, so they see the updated
                // failedAttempts.
                incrementFailedAttempts(serial);
            } catch (Exception e) {
                AppLog.logErrorWithThrowable("OrderExecutionManager", "Failed incrementing and persisting failed attempts: " + e, e);
            }

            // Null when the serial is not in the session; listeners then receive null.
            OrderMeter meter = getActiveOrder().getMeter(serial);
            for (OrderExecutionListener listener : listeners) {
                listener.onMeterFailed(meter);
            }
            AppLog.logWarn("OrderExecutionManager", "Checking if more to do...");

            // stopOrder sets this state, so a failure arriving after the order ended does not stop
            // it again.
            if (state == OrderExecutionState.NO_ORDER_EXECUTION) {
                AppLog.logTrace("OrderExecutionManager", "Order execution has been stopped");
                return;
            }
            int doneCount = getActiveOrder().getReadCount() + getActiveOrder().getFailedMeterCount();
            int totalCount = getActiveOrder().getMeterCount();
            // Same completion rule as persistReading: when reads plus failed meters equal the
            // meter count, the order ends.
            if (doneCount == totalCount) {
                AppLog.logWarn("OrderExecutionManager", "Nothing to do, stopping OrderExecution");
                stopOrder();
            }
        }

        /**
         * onFullFrameWaiting counts waiting full frames, onOrderMeterFound counts order-meter frames, and onTelegramReceived counts telegrams,
         * each followed by a progress notification.
         */
        @Override
        public void onFullFrameWaiting() {
            waitingFullFrameCount++;
            notifyProgressChanged();
        }

        @Override
        public void onInfoCode(MTUInfoCode mtuInfoCode) {
            AppLog.logInfo("OrderExecutionManager", "onMTUInfoCodeRead: " + mtuInfoCode.serialNumber);
            try {
                persistMtuInfoCode(mtuInfoCode);
            } catch (Exception e) {
                AppLog.logErrorWithThrowable("OrderExecutionManager", "Unable to persist reading: " + e, e);
                // An info-code storage error is treated as a failed read of that serial, with the
                // same counting and possible stop.
                onMeterReadingFailed(mtuInfoCode.serialNumber);
            }
        }

        @Override
        public void onMeterReadingStarted(String serial) {
            AppLog.logInfo("OrderExecutionManager", "onMeterReadingStarted: " + serial);
            for (OrderExecutionListener listener : listeners) {
                listener.onMeterReadStarted(serial);
            }
        }

        @Override
        public void onOrderMeterFound() {
            orderMeterFrameCount++;
            notifyProgressChanged();
        }

        @Override
        public void onTelegramReceived() {
            telegramCount++;
            notifyProgressChanged();
        }
    }
}
