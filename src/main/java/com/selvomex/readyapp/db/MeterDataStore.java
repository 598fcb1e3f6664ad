/*
 * Writes meter changes back to the database: location coordinates, settings, protocol data,
 * presentation properties and device inventory. Every save and update method declares
 * SQLException. setIgnoreGatewaySerial takes no meter, unlike the save methods beside it.
 */
package com.selvomex.readyapp.db;

import com.selvomex.readyapp.MeterType;
import com.selvomex.readyapp.cache.CachedMeter;
import com.selvomex.readyapp.db.model.DeviceInventory;
import com.selvomex.readyapp.db.model.PresentationProperty;

import app.devices.MeterModel;
import app.telegram.decode.DeviceType;

import java.sql.SQLException;
import java.util.List;

public interface MeterDataStore {
    /**
     * Takes the meter id together with the new latitude and longitude.
     */
    void updateLocation(int meterId, String latitude, String longitude) throws SQLException;
    void saveMeterSettings(CachedMeter meter, MeterType meterType) throws SQLException;
    void saveMeterProtocolData(CachedMeter meter, MeterModel meterModel, DeviceType deviceType, String gatewaySerialNo, String manufacturerName) throws SQLException;
    void savePresentationProperties(CachedMeter meter, List<PresentationProperty> properties) throws SQLException;
    void setIgnoreGatewaySerial(boolean ignoreGatewaySerial);
    void saveDeviceInventory(CachedMeter meter, List<DeviceInventory> deviceInventory) throws SQLException;
}
