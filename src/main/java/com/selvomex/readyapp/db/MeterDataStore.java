package com.selvomex.readyapp.db;

import com.selvomex.readyapp.MeterType;
import com.selvomex.readyapp.cache.CachedMeter;
import com.selvomex.readyapp.db.model.DeviceInventory;
import com.selvomex.readyapp.db.model.PresentationProperty;

import app.devices.MeterModel;
import app.telegram.decode.DeviceType;

import java.sql.SQLException;
import java.util.List;

/**
 * Writes meter data tied to a CachedMeter; each save may throw SQLException.
 */
public interface MeterDataStore {
    /**
     * Takes the row id together with the current and the new serial number.
     */
    void updateSerialNumber(int id, String serialNumber, String newSerial) throws SQLException;
    void saveMeterSettings(CachedMeter meter, MeterType meterType) throws SQLException;
    void saveMeterProtocolData(CachedMeter meter, MeterModel meterModel, DeviceType deviceType, String protocolMajorVersion, String protocolMinorVersion) throws SQLException;
    void savePresentationProperties(CachedMeter meter, List<PresentationProperty> properties) throws SQLException;
    void setTransactional(boolean transactional);
    void saveDeviceInventory(CachedMeter meter, List<DeviceInventory> deviceInventory) throws SQLException;
}
