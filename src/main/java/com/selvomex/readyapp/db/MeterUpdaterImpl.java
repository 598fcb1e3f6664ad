/*
 * Writes meter data gathered from a device back to the stored Meter row, using the
 * PersistenceManager given at construction. Each save method loads the row by the cached meter's
 * meterId through the plain typed DAO, writes the new values, sets the row's modified flag and
 * updates the row. saveMeterProtocolData and saveMeterSettings write only fields whose new value
 * differs from the CachedMeter, copy it onto the CachedMeter too, and skip the update when nothing
 * changed. updateLocation instead decrypts the row and writes through getDao, so it needs keys
 * loaded in the persistence manager.
 */
package com.selvomex.readyapp.db;

import com.j256.ormlite.dao.Dao;
import com.selvomex.readyapp.MeterType;
import com.selvomex.readyapp.MeterTypeMapper;
import com.selvomex.readyapp.cache.CachedMeter;
import com.selvomex.readyapp.db.model.DeviceInventory;
import com.selvomex.readyapp.db.model.Location;
import com.selvomex.readyapp.db.model.Meter;
import com.selvomex.readyapp.db.model.PresentationProperty;
import com.selvomex.readyapp.util.TextUtils2;

import app.devices.MeterModel;
import app.telegram.decode.DeviceType;
import app.telegram.decode.DeviceTypes;
import app.util.AppLog;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * {@code MeterDataStore} implementation for updating
 * general information about a {@code Meter}.
 */
public class MeterUpdaterImpl implements MeterDataStore {

    private final PersistenceManager persistence;
    /**
     * Starts false, so gateway serial numbers are saved until setIgnoreGatewaySerial(true) is
     * called; the setting then holds for every later call on this instance.
     */
    private boolean ignoreGatewaySerial = false;

    /**
     * Constructs a meter updater using the given persistence manager.
     */
    public MeterUpdaterImpl(PersistenceManager persistence) {
        this.persistence = persistence;
    }

    @Override
    public void setIgnoreGatewaySerial(boolean ignoreGatewaySerial) {
        // Only saveMeterProtocolData reads the flag.
        this.ignoreGatewaySerial = ignoreGatewaySerial;
    }

    /**
     * Saves an inventory for a meter to the persistence.
     * <p>
     * Blocking IO operation, may not run on UI thread.
     */
    @Override
    public void saveDeviceInventory(CachedMeter meter, List<DeviceInventory> deviceInventoryList) throws SQLException {
        // Copying into a new list turns a null argument into an empty list and gives the stored
        // row its own list object rather than the caller's.
        final List<DeviceInventory> newDeviceInventories = new ArrayList<>();

        if (deviceInventoryList != null)
            newDeviceInventories.addAll(deviceInventoryList);

        Dao<Meter, Integer> dao = persistence.getTypedDao(Meter.class);
        Meter storeMeter = dao.queryForId(meter.meterId);

        List<DeviceInventory>  existingList = storeMeter.deviceInventoryList;
        // A stored inventory list that is null counts as empty.
        if (existingList == null) existingList = new ArrayList<>();
        // Skips the write only when both the stored and the new list are empty; any other case
        // replaces the stored list as a whole, so an empty new list clears a non-empty stored one.
        if (existingList.size() == 0 && newDeviceInventories.size() == 0) return;

        storeMeter.deviceInventoryList = newDeviceInventories;
        storeMeter.modified = true;
        dao.update(storeMeter);
    }

    /**
     * Saves some meter protocol info.
     * <p>
     * Blocking IO operation, may not run on UI thread.
     */
    @Override
    public void saveMeterProtocolData(CachedMeter meter, MeterModel meterModel, DeviceType deviceType, String gatewaySerialNo, String manufacturerName) throws SQLException {
        // Set by each branch below that finds a difference; the row is written once at the end
        // only if at least one branch did.
        boolean meterChanged = false;

        if (meter == null) {
            throw new IllegalArgumentException("Missing cachedMeter");
        }

        String newInternalMeterType = null;
        if (meterModel != null) {
            newInternalMeterType = DeviceTypes.getDeviceTypeName(meterModel);
        }

        // An absent deviceType leaves this as an empty string, but the deviceType check below also
        // tests for null, so the empty value is never written.
        String newDeviceType = "";
        if (deviceType != null) {
            newDeviceType = deviceType.toString();
        }

        String meterTypeText = "";
        Enum newMeterType = MeterTypeMapper.toMeterType(deviceType);
        if (newMeterType != null) {
            meterTypeText = newMeterType.toString();
        }

        Dao<Meter, Integer> dao = persistence.getTypedDao(Meter.class);
        Meter storeMeter = dao.queryForId(meter.meterId);

        AppLog.logInfo("MeterUpdater", "Detecting changes in meter properties:");
        // Each check compares with the CachedMeter, not with the freshly loaded row, and on a
        // difference sets the value on both.
        if (deviceType != null && !newDeviceType.equals(meter.deviceType)) {
            AppLog.logInfo("MeterUpdater", "- existing deviceType: " + meter.deviceType + " , new deviceType: " + newDeviceType);
            meter.deviceType = newDeviceType;
            storeMeter.deviceType = newDeviceType;
            meterChanged = true;
        }

        if (newMeterType != null && !meterTypeText.equals(meter.consumptionType)) {
            AppLog.logInfo("MeterUpdater", "- existing consumptionType: " + meter.consumptionType + " , new consumptionType: " + meterTypeText);
            meter.consumptionType = meterTypeText;
            storeMeter.consumptionType = meterTypeText;
            meterChanged = true;
        }

        // newInternalMeterType is non-null here because it is only assigned when meterModel is
        // non-null.
        if (meterModel != null && !newInternalMeterType.equals(meter.internalMeterType)) {
            AppLog.logInfo("MeterUpdater", "- existing internalMeterType: " + meter.internalMeterType + " , new internalMeterType: " + newInternalMeterType);
            meter.internalMeterType = newInternalMeterType;
            storeMeter.internalMeterType = newInternalMeterType;
            meterChanged = true;
        }

        // meterType is filled only while it is still null or blank and the new name is not
        // "Unknown" in any letter case, so this method never replaces an existing meterType; a
        // blank meterType with internal type "Unknown" stays blank.
        if (newInternalMeterType != null && TextUtils2.isNullOrBlank(meter.meterType) && !newInternalMeterType.equalsIgnoreCase("Unknown")) {
            AppLog.logInfo("MeterUpdater", "- existing meterType: " + meter.meterType + ", new meterType: " + newInternalMeterType);
            meter.meterType = newInternalMeterType;
            storeMeter.meterType = newInternalMeterType;
            meterChanged = true;
        }

        if (!ignoreGatewaySerial) {
            if (gatewaySerialNo != null && !gatewaySerialNo.equals(meter.gatewaySerialNumber)) {
                AppLog.logInfo("MeterUpdater", "- existing gatewaySerialNo: " + meter.gatewaySerialNumber + " , new gatewaySerialNo: " + gatewaySerialNo);
                meter.gatewaySerialNumber = gatewaySerialNo;
                storeMeter.gatewaySerialNumber = gatewaySerialNo;
                meterChanged = true;
            }
        }

        if (manufacturerName != null && !manufacturerName.equals(meter.manufacturerDevice)) {
            AppLog.logInfo("MeterUpdater", "- existing manufacturerDevice: " + meter.manufacturerDevice + " , new manufacturerDevice: " + manufacturerName);
            meter.manufacturerDevice = manufacturerName;
            storeMeter.manufacturerDevice = manufacturerName;
            meterChanged = true;
        }

        // When nothing changed the row is not written, so its modified flag stays as it was.
        if (meterChanged) {
            storeMeter.modified = true;
            dao.update(storeMeter);
        }
    }

    @Override
    public void saveMeterSettings(CachedMeter meter, MeterType meterType) throws SQLException {
        boolean meterChanged = false;

        String meterTypeText = "";
        if (meterType != null) {
            meterTypeText = meterType.toString();
        }

        Dao<Meter, Integer> dao = persistence.getTypedDao(Meter.class);
        Meter storeMeter = dao.queryForId(meter.meterId);

        AppLog.logInfo("MeterUpdater", "Detecting changes in meter properties:");

        // MeterType.Unknown is never written, so an unknown type keeps whatever consumptionType
        // the meter already has.
        if (meterType != null && meterType != MeterType.Unknown && !meterTypeText.equals(meter.consumptionType)) {
            AppLog.logInfo("MeterUpdater", "- existing consumptionType: " + meter.consumptionType + " , new consumptionType: " + meterTypeText);
            meter.consumptionType = meterTypeText;
            storeMeter.consumptionType = meterTypeText;
            meterChanged = true;
        }

        if (meterChanged) {
            storeMeter.modified = true;
            dao.update(storeMeter);
        }
    }

    @Override
    public void savePresentationProperties(CachedMeter meter, List<PresentationProperty> newPresentationProperties) throws SQLException {
        // A null or empty list returns before any database access, so the stored properties stay
        // as they are.
        if (newPresentationProperties == null || newPresentationProperties.size() <= 0) return;

        // Every new property goes into the merged list; the loop below only decides which stored
        // ones join them.
        List<PresentationProperty> mergedPresentationProperties = new ArrayList<>(newPresentationProperties);

        Dao<Meter, Integer> dao = persistence.getTypedDao(Meter.class);
        Meter storeMeter = dao.queryForId(meter.meterId);

        // Keep existing properties with address 0 that are not represented in the new properties
        for (PresentationProperty prop : new ArrayList<>(storeMeter.presentationProperties)) {

            // A stored property with a counterpart of equal address and same name, ignoring case,
            // in the merged list is dropped in favour of that one and only the change is logged;
            // otherwise it is kept when its address is 0 and discarded for any other address. E.g.
            // stored (0, "A") and (5, "B") merged with new (5, "b") give the new (5, "b") plus (0,
            // "A").
            final PresentationProperty foundDifferentResult = findMatchingProperty(mergedPresentationProperties, prop);

            if (foundDifferentResult != null) {
                AppLog.logInfo("MeterUpdater", String.format(Locale.getDefault(), "Existing property overwritten; addr=%d, name=%s: [value=%s, readTime=%s] -> [value=%s, readTime=%s]",
                        foundDifferentResult.address, foundDifferentResult.name, prop.value, prop.readTime, foundDifferentResult.value, foundDifferentResult.readTime));
            } else if (prop.address == 0) {
                // Only transfer existing properties without an address
                AppLog.logInfo("MeterUpdater", String.format(Locale.getDefault(), "Transferring existing property; addr=%d, name=%s value=%s, readTime=%s",
                        prop.address, prop.name, prop.value, prop.readTime));
                // The appended property joins the list that later stored properties are matched
                // against, so a later stored duplicate with address 0 and the same name matches it
                // and is not added again.
                mergedPresentationProperties.add(prop);
            } else {
                AppLog.logInfo("MeterUpdater", String.format(Locale.getDefault(), "Discarding existing property; addr=%d, name=%s value=%s, readTime=%s",
                        prop.address, prop.name, prop.value, prop.readTime));
            }
        }

        // The merged list replaces the stored one, and the row is always written once this point
        // is reached.
        storeMeter.presentationPropertyList = mergedPresentationProperties;
        storeMeter.modified = true;
        dao.update(storeMeter);
    }

    /**
     * @return the last property in the list with the same address and name, or null
     */
    private PresentationProperty findMatchingProperty(List<PresentationProperty> mergedPresentationProperties, PresentationProperty prop) {
        // A null prop yields null without scanning; addresses must be equal while names compare
        // ignoring case.
        PresentationProperty foundDifferentResult = null;
        if (prop != null) {
            for (PresentationProperty searchedProp : mergedPresentationProperties) {
                if (prop.address == searchedProp.address && prop.name.equalsIgnoreCase(searchedProp.name)) {
                    foundDifferentResult = searchedProp;
                }
            }
        }
        return foundDifferentResult;
    }

    @Override
    public void updateLocation(int meterId, String newLatitude, String newLongitude) throws SQLException {
        // Both coordinates must be non-empty strings; if either is null or empty nothing is
        // written, not even the meter's modified flag.
        if (newLatitude == null || newLatitude.length() <= 0 || newLongitude == null || newLongitude.length() <= 0)
            return;

        Meter meter = persistence.getTypedDao(Meter.class).queryForId(meterId);
        persistence.decryptFields(meter); // Decrypt fields for easy access

        // Without a locationId only the meter's own updated coordinates are stored; with one, the
        // Location row is also loaded, attached to the meter and given the new coordinates.
        if (meter.locationId != null) {
            Location location = persistence.getTypedDao(Location.class).queryForId(Integer.valueOf(meter.locationId));
            meter.location = location;
            meter.location.latitude = newLatitude;
            meter.location.longitude = newLongitude;
            // getDao needs a loaded key, because getCipher throws "Password not set" without
            // one.
            persistence.getDao(Location.class).update(meter.location);
        }

        // These are set whether or not the meter has a Location, and location_modified together
        // with modified marks the row as changed.
        meter.updatedLatitude = newLatitude;
        meter.updatedLongitude = newLongitude;
        meter.location_modified = true;
        meter.modified = true;
        // Written through getDao rather than the plain typed DAO, so the update goes through
        // EncryptingDao with a cipher from getCipher; like the Location update it needs loaded
        // keys.
        persistence.getDao(Meter.class).update(meter);
    }
}
