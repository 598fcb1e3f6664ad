/*
 * Static helpers that move MTU data between ORM entities and the app. MTU configurations are
 * mapped between MTUConfiguration rows and MtuConfiguration models in both directions. Change logs
 * and MTU meter maps are inserted, and the newest info code for a meter's gateway serial is looked
 * up. Each public database method rejects a null persistenceManager with IllegalArgumentException
 * and fetches its DAO through getTypedDao on every call, so nothing is cached between calls.
 * formatRecord only builds a comma-separated line and never touches the database.
 */
package com.selvomex.readyapp.db;

import com.j256.ormlite.stmt.QueryBuilder;
import com.selvomex.meterdriver.kmp.commands.mtucommand.ThreeWireNumberOfTimeSets;
import com.selvomex.readyapp.AppConfig;
import com.selvomex.readyapp.cache.CachedMeter;
import com.selvomex.readyapp.db.dao.ChangeDaoImpl;
import com.selvomex.readyapp.db.dao.MTUConfigurationDaoImpl;
import com.selvomex.readyapp.db.dao.MtuMeterMapDao;
import com.selvomex.readyapp.db.model.Change;
import com.selvomex.readyapp.db.model.Gateway;
import com.selvomex.readyapp.db.model.MTUConfiguration;
import com.selvomex.readyapp.db.model.MTUInfoCode;
import com.selvomex.readyapp.db.model.MtuMeterMap;
import com.selvomex.readyapp.orderlog.MtuOrderLog;
import com.selvomex.readyapp.ui.installation.mtu.ui.amiinstallmtu.model.MtuConfiguration;

import app.util.AppLog;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class MtuDataHelper {

    /**
     * Reads every configuration row and converts each one in order; an empty table gives an empty
     * list.
     */
    public static List<MtuConfiguration> getMtuConfigurations(PersistenceManager persistenceManager) throws SQLException {
        if (persistenceManager == null) {
            throw new IllegalArgumentException("persistenceManager must not be null");
        }
        return toItems(persistenceManager.getTypedDao(MTUConfiguration.class).queryForAll());
    }

    /**
     * Loads all matching gateway rows only to test whether the result is empty, so any number of
     * matches gives true.
     */
    public static boolean hasGateway(PersistenceManager persistenceManager) throws SQLException {
        if (persistenceManager == null) {
            throw new IllegalArgumentException("Missing persistenceManager");
        }
        // A gateway counts only if its device_name equals AppConfig.mtuDeviceName.
        return !persistenceManager.getTypedDao(Gateway.class).queryForEq("device_name", AppConfig.mtuDeviceName).isEmpty();
    }

    /**
     * Validates all three arguments, maps the model to a new entity, then overrides its name with
     * the argument and forces modified to true. The model's isPersisted chooses between update and
     * create, and the log prints the int each DAO call returns.
     */
    public static void saveMtuConfiguration(PersistenceManager persistenceManager, MtuConfiguration mtuConfiguration, String friendlyName) throws SQLException {
        if (persistenceManager == null) {
            throw new IllegalArgumentException("Missing persistenceManager");
        }
        if (mtuConfiguration == null) {
            throw new IllegalArgumentException("Missing mtuConfiguration");
        }
        if (friendlyName == null) {
            throw new IllegalArgumentException("Missing name");
        }

        AppLog.logInfo(TAG, "Saving MTUConfiguration to DB: " + mtuConfiguration + " with name: " + friendlyName);
        MTUConfiguration mtuConfigurationEntity = toEntity(mtuConfiguration);
        if (mtuConfigurationEntity == null) {
            throw new IllegalStateException("Failed to map MTUConfiguration");
        }

        mtuConfigurationEntity.friendlyName = friendlyName;
        mtuConfigurationEntity.modified = true;

        MTUConfigurationDaoImpl mtuConfigurationDao = persistenceManager.getTypedDao(MTUConfiguration.class);
        if (mtuConfiguration.isPersisted()) {
            AppLog.logInfo(TAG, "Updated: " + mtuConfigurationDao.update(mtuConfigurationEntity));
        } else {
            AppLog.logInfo(TAG, "Created: " + mtuConfigurationDao.create(mtuConfigurationEntity));
        }
    }

	/**
	 * Copies the model field by field into a fresh entity, including id and syncId; the caller
	 * then overrides the friendly name and modified.
	 */
	private static MTUConfiguration toEntity(MtuConfiguration mtuConfiguration) {
        if (mtuConfiguration == null) {
            throw new IllegalArgumentException("mtuConfiguration must not be null");
        }

        final MTUConfiguration mtuConfigurationEntity = new MTUConfiguration();
        mtuConfigurationEntity.id = mtuConfiguration.getId();
        mtuConfigurationEntity.friendlyName = mtuConfiguration.getFriendlyName();
        mtuConfigurationEntity.multiplier = mtuConfiguration.getMultiplier();
        mtuConfigurationEntity.unit = mtuConfiguration.getUnit();
        mtuConfigurationEntity.useTimeSettings = mtuConfiguration.usesTimeSettings();
        mtuConfigurationEntity.timeClockLow = mtuConfiguration.getTimeClockLow();
        mtuConfigurationEntity.timeClockHigh = mtuConfiguration.getTimeClockHigh();
        mtuConfigurationEntity.timePowerUp = mtuConfiguration.getTimePowerUp();
        mtuConfigurationEntity.timePowerOnToReady = mtuConfiguration.getTimePowerOnToReady();
        mtuConfigurationEntity.syncId = mtuConfiguration.getSyncId();
        return mtuConfigurationEntity;
    }

    /**
     * One model per entity, in the same order; a null element makes toItem throw.
     */
    private static List<MtuConfiguration> toItems(List<MTUConfiguration> mtuConfigurations) {
        if (mtuConfigurations == null) {
            throw new IllegalArgumentException("mtuConfigurations must not be null");
        }

        final List<MtuConfiguration> items = new ArrayList<>();
        for (MTUConfiguration mtuConfiguration : mtuConfigurations) {
            items.add(toItem(mtuConfiguration));
        }

        return items;
    }

    /**
     * The constructor call passes no sync id, so syncId is set afterwards.
     */
    private static MtuConfiguration toItem(MTUConfiguration mtuConfigurationDb) {
        if (mtuConfigurationDb == null) {
            throw new IllegalArgumentException("mtuConfiguration must not be null");
        }

        // useTimeSettings true maps to ThreeWireNumberOfTimeSets.Write and false to Ignore.
        // modified is not carried into the model.
        MtuConfiguration item = new MtuConfiguration(mtuConfigurationDb.id, mtuConfigurationDb.friendlyName,
                mtuConfigurationDb.multiplier, mtuConfigurationDb.unit,
                mtuConfigurationDb.useTimeSettings ? ThreeWireNumberOfTimeSets.Write : ThreeWireNumberOfTimeSets.Ignore,
                mtuConfigurationDb.timeClockLow, mtuConfigurationDb.timeClockHigh,
                mtuConfigurationDb.timePowerUp, mtuConfigurationDb.timePowerOnToReady);
        item.setSyncId(mtuConfigurationDb.syncId);
        return item;
    }

    /**
     * Stores the log's string form as a new Change row; every call inserts, even for a log that
     * was saved before.
     */
    public static void saveChangeTracker(PersistenceManager persistenceManager, MtuOrderLog changeTrackerHistory) throws SQLException {
        if (persistenceManager == null) {
            throw new IllegalArgumentException("Missing persistenceManager");
        }
        if (changeTrackerHistory == null) {
            throw new IllegalArgumentException("Missing changeTracker");
        }

        AppLog.logInfo(TAG, "Saving change tracker to DB: " + changeTrackerHistory);
        Change changeEntity = toChange(changeTrackerHistory);
        if (changeEntity == null) {
            throw new IllegalStateException("Failed to map change tracker");
        }

        ChangeDaoImpl changeDao = persistenceManager.getTypedDao(Change.class);
        AppLog.logInfo(TAG, "Created: " + changeDao.create(changeEntity));
    }

    /**
     * A fresh random UUID per call, so saving the same log twice gives two rows with distinct sync
     * ids.
     */
    private static Change toChange(MtuOrderLog changeTrackerHistory) {
        Change change = new Change();
        change.syncId = UUID.randomUUID().toString();
        change.data = changeTrackerHistory.toString();
        return change;
    }

    /**
     * Sets modified on the caller's own map object before inserting it with create.
     */
    public static void saveMtuMeterMap(PersistenceManager persistenceManager, MtuMeterMap mtuMeterMap) throws SQLException {
        if (persistenceManager == null) {
            throw new IllegalArgumentException("Missing persistenceManager");
        }
        if (mtuMeterMap == null) {
            throw new IllegalArgumentException("Missing mtu meter map");
        }

        mtuMeterMap.modified = true;
        AppLog.logInfo(TAG, "Overriding encoded output id in DB: " + mtuMeterMap);
        MtuMeterMapDao dao = persistenceManager.getTypedDao(MtuMeterMap.class);
        AppLog.logInfo(TAG, "Created: " + dao.create(mtuMeterMap));
    }

    /**
     * Returns null when the meter has no gateway serial or no info code matches it. Otherwise it
     * queries rows whose serial_number equals the gateway serial, sorted by read_time descending,
     * and returns the first one, the newest. All matching rows are loaded, not just one.
     */
    public static MTUInfoCode findLatestInfoCode(PersistenceManager persistenceManager, CachedMeter meter) throws SQLException {
        if (persistenceManager == null) {
            throw new IllegalArgumentException("Missing persistenceManager");
        }
        if (meter == null) {
            throw new IllegalArgumentException("Missing cachedMeter");
        }
        if (meter.gatewaySerialNumber == null) {
            return null;
        }

        QueryBuilder<MTUInfoCode, Integer> queryBuilder = persistenceManager.getTypedDao(MTUInfoCode.class).queryBuilder();
        queryBuilder.where().eq("serial_number", meter.gatewaySerialNumber);
        queryBuilder.orderBy("read_time", false);

        List<MTUInfoCode> result = persistenceManager.getTypedDao(MTUInfoCode.class).query(queryBuilder.prepare());
        if (result.isEmpty()) {
            return null;
        }
        return result.get(0);
    }

    /**
     * US locale keeps number formatting fixed, and readAttempted becomes 1 or 0. Example:
     * formatRecord(3, "A1", true, 0, 5, 0, 2) gives 3,A1,1,0,5,0,2, while a null serial prints as
     * null.
     */
    public static String formatRecord(int packetCount, String serialNumber, boolean readAttempted, int E1, int E2, int E3, int E4) {
        return String.format(Locale.US, "%d,%s,%s,%d,%d,%d,%d", packetCount, serialNumber, (readAttempted ? "1" : "0"), E1, E2, E3, E4);
    }

    private static final String TAG = "MTUDataHelper";

}
