/*
 * Keeps an in-memory cache over the app database of meters, groups, gateway encryption keys, MTU
 * maps and meter-to-gateway links. Each collection is loaded lazily on first request under a
 * shared lock and kept until reset() drops it; rebuildCache resets and then refills on a
 * background thread. Meters are split into a sorted measured list with locations and an unmeasured
 * list, and under the new server API each meter's gateway serial comes from the merged
 * meter-gateway map. Info codes are decoded onto meters once per cache lifetime under a separate
 * lock.
 */
package com.selvomex.readyapp.cache;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.selvomex.readyapp.App;
import com.selvomex.readyapp.AppConfig;
import com.selvomex.readyapp.db.MeterDataStore;
import com.selvomex.readyapp.db.PersistenceManager;
import com.selvomex.readyapp.db.model.Gateway;
import com.selvomex.readyapp.db.model.Group;
import com.selvomex.readyapp.db.model.GroupMeterRelation;
import com.selvomex.readyapp.db.model.InfoCodeDb;
import com.selvomex.readyapp.db.model.Location;
import com.selvomex.readyapp.db.model.Meter;
import com.selvomex.readyapp.db.model.MeterDataPointSelvomexUniqueIdentification;
import com.selvomex.readyapp.db.model.MeterDataPointSelvomexUniqueIdentificationUpdate;
import com.selvomex.readyapp.db.model.MtuMeterMap;
import com.selvomex.readyapp.installation.mtu.MtuValidator;
import com.selvomex.readyapp.orderexecution.OrderExecutionManager;
import com.selvomex.readyapp.util.TextUtils2;

import app.meter.alarm.InfoCodeDecoderFactory;
import app.telegram.decode.MeterModelParser;
import app.util.AppLog;
import app.util.Version;

import com.google.common.base.Stopwatch;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CacheProvider implements MeterRepository {
    private static final String TAG = "CacheProvider";

    /**
     * Group rows fetched on the first getGroups call; null means not loaded.
     */
    private List<Group> groups;
    /**
     * Meters with a non-negative measure point, sorted with CachedMeter.METER_COMPARATOR; null
     * until loaded and after reset.
     */
    private List<CachedMeter> meters;
    /**
     * Meters without a usable measure point, filled in the same pass as meters but not sorted at
     * load.
     */
    private List<CachedMeter> unmeasuredMeters;
    /**
     * Gateway serial number to encryption key, filled by loadGateways and emptied, not nulled, by
     * reset.
     */
    private HashMap<String, String> encryptionKeys = new HashMap<>();
    /**
     * MTU serial number, as text, to its map row; loaded lazily.
     */
    private HashMap<String, MtuMeterMap> mtuMeterMaps;
    /**
     * Meter serial number to gateway or MTU serial number, merged from three tables; loaded
     * lazily.
     */
    private HashMap<String, String> meterGatewayMap;

    /**
     * True once decoded info codes have been stored on the current meter objects; guarded by
     * infoCodeLock.
     */
    private boolean infoCodesLoaded = false;
    /**
     * -1 means not counted since the last reset.
     */
    private int meterCount = -1;
    /**
     * -1 means not counted since the last reset.
     */
    private int ungroupedMeterCount = -1;
    /**
     * Set while loadMeters runs so findMeter knows to wait on lock before reading the lists.
     */
    private boolean loadingMeters;

    private final Object lock = new Object();
    /**
     * getActiveMeters holds this and then takes lock through getMeters; reset takes only this one.
     */
    private final Object infoCodeLock = new Object();

    PersistenceManager database;

    MeterDataStore meterDataStore;

    /**
     * Decides whether gateway serials come from meterGatewayMap instead of the meter rows; set
     * from the stored version at construction and later by setServerApiVersion.
     */
    private boolean useNewServerApi = false;

    /**
     * The injected fields must be in place before checkServerApiVersion runs, since it reads
     * database and writes meterDataStore.
     */
    public CacheProvider(Context context) {
        ((App) context).getAppDatabase().inject(this);
        checkServerApiVersion();
    }

    /**
     * Builds the MTU-serial lookup once under lock; on an SQLException the empty map stays cached
     * and is not refetched until reset() nulls it.
     */
    private HashMap<String, MtuMeterMap> loadMtuMeterMaps() {
        synchronized (lock) {
            if (mtuMeterMaps == null) {
                mtuMeterMaps = new HashMap<>();

                AppLog.logInfo(TAG, "Cache - Fetching MtuMeterMaps...");
                try {
                    Dao<MtuMeterMap, Integer> mtuMeterMapDao = database.getTypedDao(MtuMeterMap.class);

                    List<MtuMeterMap> result = mtuMeterMapDao.queryForAll();
                    for (MtuMeterMap m : result) {
                        // A later row with the same MTU serial replaces an earlier one.
                        mtuMeterMaps.put(String.valueOf(m.mtuSerialNumber), m);
                    }

                    AppLog.logInfo(TAG, "Cache - Fetching MtuMeterMaps finished");
                } catch (SQLException e) {
                    AppLog.logError(TAG, "Cache - Failed to fetch MtuMeterMaps", e);
                }
            }
        }
        return mtuMeterMaps;
    }

    /**
     * Builds the meter-to-gateway map once, applying three sources in order so later ones win:
     * base identifications, then updates, then MTU maps. For example, meter M with base gateway 10
     * and update 12 maps to "12", and an MTU map row for M then replaces that with its MTU serial.
     * The map is assigned before querying, so an exception leaves whatever was added so far
     * cached.
     */
    private HashMap<String, String> loadMeterGatewayMap() throws SQLException {
        synchronized (lock) {
            if (meterGatewayMap == null) {
                meterGatewayMap = new HashMap<>();

                AppLog.logInfo(TAG, "Cache - Fetching MeterDataPointSelvomexUniqueIdentification...");
                Dao<MeterDataPointSelvomexUniqueIdentification, Integer> selvomexUniqueIdDao =
                        database.getTypedDao(MeterDataPointSelvomexUniqueIdentification.class);

                List<MeterDataPointSelvomexUniqueIdentification> selvomexUniqueIdentifications =
                        selvomexUniqueIdDao.queryForAll();

                for (MeterDataPointSelvomexUniqueIdentification m :
                        selvomexUniqueIdentifications) {
                    meterGatewayMap.put(m.meterSerialNumber,
                            String.valueOf(m.gatewaySerialNumber));
                }

                AppLog.logInfo(TAG, "Cache - Fetching MeterDataPointSelvomexUniqueIdentification finished");

                AppLog.logInfo(TAG, "Cache - Fetching MeterDataPointSelvomexUniqueIdentificationUpdates...");
                Dao<MeterDataPointSelvomexUniqueIdentificationUpdate, Integer> updateDao =
                        database.getTypedDao(MeterDataPointSelvomexUniqueIdentificationUpdate.class);

                List<MeterDataPointSelvomexUniqueIdentificationUpdate> updates =
                        updateDao.queryForAll();

                for (MeterDataPointSelvomexUniqueIdentificationUpdate update : updates) {
                    meterGatewayMap.put(update.meterSerialNumber,
                            String.valueOf(update.gatewaySerialNumber));
                }

                AppLog.logInfo(TAG, "Cache - Fetching MeterDataPointSelvomexUniqueIdentificationUpdates finished");

                AppLog.logInfo(TAG, "Cache - Fetching MtuMeterMap...");
                Dao<MtuMeterMap, Integer> mtuDao = database.getTypedDao(MtuMeterMap.class);
                List<MtuMeterMap> mtuMeterMapList = mtuDao.queryForAll();
                for (MtuMeterMap mtuMeterMap : mtuMeterMapList) {
                    // The MTU serial is stored as the value, replacing any gateway serial for the
                    // same meter.
                    meterGatewayMap.put(mtuMeterMap.meterSerialNumber, String.valueOf(mtuMeterMap.mtuSerialNumber));
                }
                AppLog.logInfo(TAG, "Cache - Fetching MtuMeterMap finished");
            }
        }
        return meterGatewayMap;
    }

    /**
     * Reads the version last saved in secure storage, or the given default when none is stored,
     * and enables the new API when it is at or above AppConfig.androidUtilsVersion; meterDataStore
     * then ignores gateway serials.
     */
    private void checkServerApiVersion() {
        String serverVersion = database.getSecureString("ready_manager_version", "1.16.0.0");
        useNewServerApi = new Version(serverVersion)
                .compareTo(AppConfig.androidUtilsVersion) >= 0;
        meterDataStore.setIgnoreGatewaySerial(useNewServerApi);
    }

    /**
     * Callers must hold lock. Fetches all locations and meters, assigns gateway serials when the
     * new API is on, and splits meters into the measured and unmeasured lists.
     */
    private void loadMeters() throws SQLException {
        loadingMeters = true;
        meters = new ArrayList<>();
        unmeasuredMeters = new ArrayList<>();

        AppLog.logInfo(TAG, "Cache - Fetching locations...");
        QueryBuilder<Location, Integer> locationsQueryBuilder =
                database.getQueryBuilder(Location.class);

        List<Location> locations = locationsQueryBuilder.query();
        AppLog.logInfo(TAG, "Cache - Fetching locations finished");

        AppLog.logInfo(TAG, "Cache - Building location lookup table...");
        // Location lookup keyed by the location id converted to text.
        HashMap<String, Location> locationsMap = new HashMap<>(locations.size());
        for (Location location : locations) {
            locationsMap.put(String.valueOf(location.id), location);
        }
        AppLog.logInfo(TAG, "Cache - Building location lookup table finished");

        Stopwatch watch = Stopwatch.createStarted();

        AppLog.logInfo(TAG, "Cache - Fetching meters...");
        QueryBuilder<Meter, Integer> meterQueryBuilder = database.getQueryBuilder(Meter.class);

        List<Meter> result =
                database.queryWithBuilderOption(Meter.class, meterQueryBuilder, false);
        AppLog.logInfo(TAG, "Cache - Fetching meters finished");

        AppLog.logInfo(TAG, "CACHE-LOAD-METER-TIME: " + watch);
        watch.reset();
        watch.start();

        // Loads the gateway map up front so the per-meter calls below just return the cached map;
        // entering lock again is allowed because Java monitors are reentrant.
        loadMeterGatewayMap();

        AppLog.logInfo(TAG, "Cache - Creating CachedMeter list...");
        for (Meter meter : result) {
            // reset() does not take lock, so a concurrent reset can null meters mid-loop; the
            // build then stops and getMeters returns an empty list.
            if (meters == null) break;

            // Under the new API the map is the only source, so a meter missing from it gets a null
            // gateway serial.
            if (useNewServerApi) {
                if (loadMeterGatewayMap().containsKey(meter.serialNumber)) {
                    meter.gatewaySerialNumber =
                            loadMeterGatewayMap().get(meter.serialNumber);
                } else {
                    meter.gatewaySerialNumber = null;
                }
            }

            // A meter counts as measured only when measurePointId is non-null and at least 0: 0 is
            // measured, while -1 or null goes to unmeasuredMeters without a location.
            if (meter.measurePointId != null && meter.measurePointId >= 0) {
                Location location = meter.locationId != null ? locationsMap.get(meter.locationId) : null;
                meters.add(new CachedMeter(meter, location));
            } else {
                unmeasuredMeters.add(new CachedMeter(meter));
            }
        }
        AppLog.logInfo(TAG, "Cache - Creating CachedMeter list finished");

        AppLog.logInfo(TAG, "CACHE-BUILD-TIME: " + watch);

        if (meters != null) {
            AppLog.logInfo(TAG, "Cache - Sorting meters...");
            Collections.sort(meters, CachedMeter.METER_COMPARATOR);
            AppLog.logInfo(TAG, "Cache - Sorting meters finished");
        }

        loadingMeters = false;
    }

    @Override
    public String getEncryptionKey(String serialNumber) {
        return encryptionKeys.get(serialNumber);
    }

    @Override
    public CachedMeter getMeterBySerialNumber(String serialNumber) {
        return findMeter(serialNumber, false);
    }

    /**
     * Counts meters with a measure point whose id is absent from GroupMeterRelation's meter_id
     * column, using a NOT IN subquery; the result is cached until reset.
     */
    @Override
    public int countUngroupedMeters() throws SQLException {
        if (ungroupedMeterCount == -1) {
            QueryBuilder<GroupMeterRelation, Integer> notInGroup = database.
                    getQueryBuilder(GroupMeterRelation.class);
            notInGroup.selectColumns("meter_id");

            QueryBuilder<Meter, Integer> queryBuilder =
                    database.getQueryBuilder(Meter.class);
            queryBuilder.where().notIn("_id", notInGroup).and().isNotNull("measure_point");

            // Cached so later calls skip the query.
            ungroupedMeterCount = (int) queryBuilder.countOf();
        }
        return ungroupedMeterCount;
    }

    @Override
    public boolean isLoadingMeters() {
        return loadingMeters;
    }

    /**
     * Loads meters on first use. Returns a read-only view of the live list, so later swaps by
     * reloadMeter show through it; gives an empty list if a reset() at the same time left
     * meters null.
     */
    @Override
    public List<CachedMeter> getMeters() throws SQLException {
        synchronized (lock) {
            if (meters == null) {
                loadMeters();
            }

            return meters != null ? Collections.unmodifiableList(meters) : new ArrayList<CachedMeter>();
        }
    }

    /**
     * Returns a copy of the gateway serials known from loadGateways; it is empty before that runs
     * and after reset.
     */
    @Override
    public List<String> getGatewaySerialNumbers() {
        return new ArrayList<>(encryptionKeys.keySet());
    }

    /**
     * Fetches groups once under lock and returns the cached list itself, so callers share one
     * object until reset.
     */
    public List<Group> getGroups() throws SQLException {
        synchronized (lock) {
            if (groups == null) {
                AppLog.logInfo(TAG, "Cache - Fetching groups...");
                QueryBuilder<Group, Integer> groupsQueryBuilder = database.getQueryBuilder(Group.class);
                groups = database.queryWithBuilder(Group.class, groupsQueryBuilder);
                AppLog.logInfo(TAG, "Cache - Fetching groups finished");
            }
        }

        return groups;
    }

    /**
     * Not lazy: each call re-queries gateways and overwrites the key for every serial found; keys
     * of gateways that no longer exist remain until reset clears the map.
     */
    public void loadGateways() throws SQLException {
        synchronized (lock) {
            AppLog.logInfo(TAG, "Cache - Fetching gateways...");
            QueryBuilder<Gateway, Integer> gatewayQueryBuilder = database.getQueryBuilder(Gateway.class);
            List<Gateway> gateways = database.queryWithBuilder(Gateway.class, gatewayQueryBuilder);
            for (Gateway gateway : gateways) {
                encryptionKeys.put(gateway.serialNumber, gateway.encryptionKey);
            }
            AppLog.logInfo(TAG, "Cache - Fetching gateways finished");
        }
    }

    /**
     * Drops every cache so the next accessor reloads from the database; only the info code flag is
     * changed under a lock, and the other fields are cleared without one.
     */
    @Override
    public void reset() {
        groups = null;

        meters = null;
        unmeasuredMeters = null;
        meterGatewayMap = null;
        mtuMeterMaps = null;

        // Waits for a getActiveMeters in progress, so it cannot mark the dropped meters' codes as loaded.
        synchronized (infoCodeLock) {
            infoCodesLoaded = false;
        }
        // Cleared in place because getEncryptionKey and getGatewaySerialNumbers read this map
        // without a null check.
        encryptionKeys.clear();
        meterCount = -1;
        ungroupedMeterCount = -1;
    }

    /**
     * The new API is enabled when the given version is at or above AppConfig.readerLibVersion, and
     * meterDataStore follows it; null is rejected.
     */
    @Override
    public void setServerApiVersion(Version serverApiVersion) {
        if (serverApiVersion != null) {
            useNewServerApi = serverApiVersion.compareTo(AppConfig.readerLibVersion) >= 0;
            meterDataStore.setIgnoreGatewaySerial(useNewServerApi);
        } else {
            throw new IllegalArgumentException("Missing server api version");
        }
    }

    /**
     * Returns measured meters that carry decoded info code entries. The first call per cache
     * lifetime reads every InfoCodeDb row, matches each meter to the row whose id equals its
     * meterId, skips code "0", decodes the rest onto the meter and sets infoCodesLoaded; later
     * calls just pick meters with a non-empty measurePoints list.
     */
    @Override
    public List<CachedMeter> getActiveMeters() throws SQLException {
        List<CachedMeter> cachedMeters = new ArrayList<>();

        synchronized (infoCodeLock) {
            try {
                if (infoCodesLoaded) {
                    AppLog.logInfo(TAG, "Cache - Infocodes already loaded, finding meters with active infocodes...");

                    // Uses the measurePoints filled by the earlier pass instead of rereading the
                    // table.
                    for (CachedMeter cachedMeter : getMeters()) {
                        if (cachedMeter.measurePoints.size() > 0) {
                            cachedMeters.add(cachedMeter);
                        }
                    }

                    AppLog.logInfo(TAG, "Cache - Finding meters with active infocodes finished");
                } else {
                    AppLog.logInfo(TAG, "Cache - Building infoCode lookup table...");
                    Dao<InfoCodeDb, Integer> infoCodeDao = database.getTypedDao(InfoCodeDb.class);
                    List<InfoCodeDb> infocodeResult = infoCodeDao.queryForAll();

                    HashMap<Integer, InfoCodeDb> infocodeMap = new HashMap<>(infocodeResult.size());
                    for (InfoCodeDb infoCode : infocodeResult) {
                        infocodeMap.put(infoCode.id, infoCode);
                    }
                    AppLog.logInfo(TAG, "Cache - Building infoCode lookup table finished");

                    AppLog.logInfo(TAG, "Cache - Updating cached meters with infoCodes...");

                    for (CachedMeter cachedMeter : getMeters()) {
                        InfoCodeDb infoCodeDb = infocodeMap.get(cachedMeter.meterId);

                        // Rows whose code is exactly "0" are skipped and not decoded.
                        if (infoCodeDb != null && !infoCodeDb.infoCode.equals("0")) {
                            saveInfoCode(infoCodeDb, cachedMeter);
                            cachedMeters.add(cachedMeter);
                        }
                    }

                    AppLog.logInfo(TAG, "Cache - Updating cached meters with infoCodes finished");
                    infoCodesLoaded = true;
                }
            } catch (NullPointerException e) {
                AppLog.logVerbose(TAG, "NullPointerException when trying to load cached meters with infocode");
            }
        }
        return cachedMeters;
    }

    /**
     * Counts through getMeters, loading meters if needed; the size is cached until reset sets it
     * back to -1.
     */
    @Override
    public int countMeters() throws SQLException {
        if (meterCount == -1) {
            List<CachedMeter> meters = getMeters();
            if (meters != null) {
                meterCount = meters.size();
            }
        }
        return meterCount;
    }

    /**
     * Shares loadMeters with getMeters and returns the live mutable list, which reloadMeter later
     * changes in place.
     */
    @Override
    public List<CachedMeter> getUnmeasuredMeters() throws SQLException {
        synchronized (lock) {
            if (unmeasuredMeters == null) {
                loadMeters();
            }
        }
        return unmeasuredMeters;
    }

    /**
     * Maps an MTU serial plus encoded output id to the paired meter serial, or null when
     * findMtuMeterMap finds no match.
     */
    @Override
    public String getMeterSerialNumber(String serialNumber, String meterEncodedOutputId) {
        MtuMeterMap m = findMtuMeterMap(serialNumber, meterEncodedOutputId);

        if (m == null) {
            return null;
        }

        return m.meterSerialNumber;
    }

    /**
     * Searches by serial number, first in the measured list and then in the unmeasured list only
     * when asked. While a load runs, entering lock blocks until the loader releases it. It never
     * loads on its own and returns null when nothing is loaded.
     */
    @Override
    public CachedMeter findMeter(String meterSerial, boolean includeUnmeasured) {
        if (isLoadingMeters()) {
            synchronized (lock) {
                if (meters == null) {
                    return null;
                }
            }
        }

        if (meters == null) {
            return null;
        }

        for (int i = 0; i < meters.size(); i++) {
            CachedMeter meter = meters.get(i);
            if (meter.serialNumber.equals(meterSerial)) {
                return meter;
            }
        }

        if (includeUnmeasured && unmeasuredMeters != null) {
            for (int i = 0; i < unmeasuredMeters.size(); i++) {
                CachedMeter meter = unmeasuredMeters.get(i);
                if (meter.serialNumber.equals(meterSerial)) {
                    return meter;
                }
            }
        }

        return null;
    }

    /**
     * Searches only the measured list by meterId; returns null when nothing matches or meters are
     * not loaded.
     */
    @Override
    public CachedMeter getMeterById(int id) {
        if (meters == null) {
            synchronized (lock) {
                if (meters == null) {
                    return null;
                }
            }
        }

        for (int i = 0; i < meters.size(); i++) {
            CachedMeter meter = meters.get(i);
            if (meter.meterId == id) {
                return meter;
            }
        }

        return null;
    }

    /**
     * Runs on the rebuildCache thread. The order is groups, then active meters (which loads meters
     * and decodes info codes), then gateway keys, then ensureActiveOrder once the caches are
     * filled. Any exception skips the remaining steps and is only logged.
     */
    private void reloadCache(OrderExecutionManager manager) {
        try {
            getGroups();
            getActiveMeters();
            loadGateways();
            manager.ensureActiveOrder();
        } catch (Exception e) {
            AppLog.logError(TAG, "Failed to reload cache", e);
        }
    }

    /**
     * Returns the entry for this MTU serial only when MtuValidator accepts its stored encoded
     * output id against the given one; returns null for null arguments, unknown serials or a
     * mismatch.
     */
    @Override
    public MtuMeterMap findMtuMeterMap(String serialNumber, String meterEncodedOutputId) {
        if (serialNumber == null) {
            return null;
        }

        if (meterEncodedOutputId == null) {
            return null;
        }

        HashMap<String, MtuMeterMap> maps = loadMtuMeterMaps();
        if (!maps.containsKey(serialNumber)) {
            return null;
        }

        MtuMeterMap map = maps.get(serialNumber);
        if (map != null) {
            if (MtuValidator.serialNumbersMatch(map.mtuEncodedOutputId, meterEncodedOutputId)) {
                return map;
            }
        }

        return null;
    }

    /**
     * Sets the meter's last read time and replaces measurePoints with the single entries decoded
     * from the info code string. The decoder is picked from the model parsed out of
     * internalMeterType and the row's OBIS code. A null meter is ignored.
     */
    @Override
    public void saveInfoCode(InfoCodeDb meterInfoCode, CachedMeter m) {
        if (m != null) {
            m.lastRead = meterInfoCode.readTime;
            m.measurePoints = InfoCodeDecoderFactory.create(MeterModelParser.parseModel(m.internalMeterType), meterInfoCode.obisCode)
                    .decodeString(meterInfoCode.infoCode).getSingleEntries();
        }
    }

    /**
     * Refreshes one meter from the database, swaps it into the list chosen by the old object's
     * hasMeasurePoint and resorts that list. The location comes from the fresh row's location,
     * otherwise from the cached locationId unless it is -1. The result is looked up again by
     * serial, so after an SQLException the current cached object, or null, is returned.
     */
    @Override
    public CachedMeter reloadMeter(CachedMeter meter) {
        boolean useMetersList = meter.hasMeasurePoint;
        boolean fromDb = false;

        try {
            AppLog.logInfo(TAG, "Cache - Reload cached meter...");
            Dao<Meter, Integer> meterDao = database.getTypedDao(Meter.class);
            Meter dbMeter = meterDao.queryForId(meter.meterId);
            if (dbMeter == null) {
                // Thrown into the catch below, so a deleted meter is only logged.
                throw new SQLException("Meter not found: " + meter.meterId);
            }

            // Decrypts the row's fields before they are copied into the CachedMeter.
            database.decryptFields(dbMeter);

            Location location = null;
            if (dbMeter != null && dbMeter.location != null) {
                Dao<Location, Integer> locationDao = database.getTypedDao(Location.class);
                location = locationDao.queryForId(dbMeter.location.getId());
            } else if (meter.locationId != -1) {
                Dao<Location, Integer> locationDao = database.getTypedDao(Location.class);
                location = locationDao.queryForId(meter.locationId);
            }

            // Applies the same gateway rule as loadMeters, so a reloaded meter matches freshly
            // loaded ones.
            if (useNewServerApi) {
                if (loadMeterGatewayMap().containsKey(dbMeter.serialNumber)) {
                    dbMeter.gatewaySerialNumber =
                            loadMeterGatewayMap().get(dbMeter.serialNumber);
                } else {
                    dbMeter.gatewaySerialNumber = null;
                }
            }

            CachedMeter cachedMeter = new CachedMeter(dbMeter, location);

            // Looked up before taking lock; getMeterById searches only the measured list.
            CachedMeter oldMeter = getMeterById(meter.meterId);
            synchronized (lock) {
                // List membership follows the old object's flag, not the fresh row.
                if (useMetersList) {
                    meters.remove(oldMeter);
                    meters.add(cachedMeter);
                } else {
                    unmeasuredMeters.remove(oldMeter);
                    unmeasuredMeters.add(cachedMeter);
                }
                fromDb = true;
            }
            AppLog.logInfo(TAG, "Cache - Reload cached meter finished");
        } catch (SQLException ex) {
            AppLog.logError(TAG, "Failed to reload CachedMeter", ex);
        }

        // Resorts only after a successful swap, because add() appended the new object at the end.
        if (useMetersList && meters != null && fromDb) {
            AppLog.logInfo(TAG, "Cache - Sorting meters...");
            Collections.sort(meters, CachedMeter.METER_COMPARATOR);
            AppLog.logInfo(TAG, "Cache - Sorting meters finished");
        }

        if (!useMetersList && unmeasuredMeters != null && fromDb) {
            AppLog.logInfo(TAG, "Cache - Sorting meters...");
            Collections.sort(unmeasuredMeters, CachedMeter.METER_COMPARATOR);
            AppLog.logInfo(TAG, "Cache - Sorting meters finished");
        }

        // Unmeasured meters are included when the old object had no measure point.
        return findMeter(meter.serialNumber, !meter.hasMeasurePoint);
    }

    @Override
    public void rebuildCache(final OrderExecutionManager manager) {
        reset();

        // Rebuild the cache on a separate thread
        new Thread() {
            @Override
            public void run() {
                reloadCache(manager);
            }
        }.start();
    }

    /**
     * Returns the serial of the first measured meter, in sorted order, whose gateway serial equals
     * the argument, skipping meters with blank gateway serials; returns null when none matches or
     * loading fails.
     */
    @Override
    public String resolveSerialNumber(String serialNumberOrDeviceName) {
        if (TextUtils2.isNullOrBlank(serialNumberOrDeviceName)) {
            throw new IllegalArgumentException("Gateway serial number can't be empty");
        }

        try {
            for (CachedMeter cachedMeter : getMeters()) {
                if (TextUtils2.isNullOrBlank(cachedMeter.gatewaySerialNumber)) {
                    continue;
                }

                if (cachedMeter.gatewaySerialNumber.equals(serialNumberOrDeviceName)) {
                    return cachedMeter.serialNumber;
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    public List<String> filterSerialNumbers(List<String> meters) {
        if (meters == null) {
            throw new IllegalArgumentException("Missing meters");
        }
        List<String> gatewaysToBeHandled = new ArrayList<>();
        try {
            for (Map.Entry<String, String> stringStringEntry : loadMeterGatewayMap().entrySet()) {
                if (meters.contains(stringStringEntry.getKey())) {
                    gatewaysToBeHandled.add(stringStringEntry.getValue());
                }
            }
        } catch (SQLException e) {
            AppLog.logError(TAG, "Failed to get MeterGatewayRelations", e);
        }
        return gatewaysToBeHandled;
    }

    @Override
    public int getMtuSyncId(final String serial, String encryptedMtuInfo) {
        MtuMeterMap map = findMtuMeterMap(serial, encryptedMtuInfo);
        if (map == null) {
            return 0;
        }

        return map.mtuSyncId;
    }

    @Override
    public void applyUniqueIdUpdate(MeterDataPointSelvomexUniqueIdentificationUpdate meterDataPointUpdate) {
        if (meterDataPointUpdate == null) {
            throw new IllegalArgumentException("Missing meterDataPointUpdate");
        }

        synchronized (lock) {
            if (meterGatewayMap != null) {
                AppLog.logInfo(TAG, "Cache - Updating mCachedMeterDataPointSelvomexUniqueIdentifications...");
                meterGatewayMap.put(meterDataPointUpdate.meterSerialNumber,
                        String.valueOf(meterDataPointUpdate.gatewaySerialNumber));
                AppLog.logInfo(TAG, "Cache - Updating mCachedMeterDataPointSelvomexUniqueIdentifications finished");

                // findMeter may enter lock again here, which is allowed because the monitor is
                // reentrant.
                CachedMeter cachedMeter =
                        getMeterBySerialNumber(meterDataPointUpdate.meterSerialNumber);

                if (cachedMeter != null) {
                    cachedMeter.gatewaySerialNumber =
                            String.valueOf(meterDataPointUpdate.gatewaySerialNumber);

                    AppLog.logInfo(TAG, "Updated cached meter: " + cachedMeter.serialNumber);
                } else {
                    AppLog.logTrace(TAG, "Failed to update cached meter: " +
                            meterDataPointUpdate.meterSerialNumber);
                }
            }
        }
    }
}
