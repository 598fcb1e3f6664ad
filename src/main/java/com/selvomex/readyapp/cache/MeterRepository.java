package com.selvomex.readyapp.cache;

import com.selvomex.readyapp.db.model.InfoCodeDb;
import com.selvomex.readyapp.db.model.MeterDataPointSelvomexUniqueIdentificationUpdate;
import com.selvomex.readyapp.db.model.MtuMeterMap;
import com.selvomex.readyapp.orderexecution.OrderExecutionManager;

import app.util.Version;

import java.sql.SQLException;
import java.util.List;

/**
 * Meter access over CachedMeter. Only the methods that declare SQLException pass database failures
 * to the caller.
 */
public interface MeterRepository {
    String getMeterProperty(String serialNumber, String key);
    int countMeters() throws SQLException;
    boolean hasMeters();
    int countAllMeters() throws SQLException;
    List<CachedMeter> getActiveMeters() throws SQLException;
    void reset();
    CachedMeter getMeterById(int meterId);
    List<CachedMeter> getAllMeters() throws SQLException;
    MtuMeterMap findMtuMeterMap(String serialNumber, String oldDeviceNumber);
    String getEncryptionKey(String serialNumber);
    void setLogSink(Version version);
    List<CachedMeter> getMetersNeedingSync() throws SQLException;
    void setOrderExecutionManager(OrderExecutionManager orderExecutionManager);
    List<String> getAllSerialNumbers();
    void applyUniqueIdUpdate(MeterDataPointSelvomexUniqueIdentificationUpdate update);
    void saveInfoCode(InfoCodeDb infoCode, CachedMeter cachedMeter);
    List<String> filterSerialNumbers(List<String> primaryMetadataSerials);
    CachedMeter recordMeterEvent(CachedMeter installedMeter);
    CachedMeter getMeterBySerialNumber(String lastDeviceMatch);
    CachedMeter findMeter(String serialNumber, boolean includeInactive);
    int countMatching(String displayNamePattern, String serialNumberPattern);
    String resolveSerialNumber(String serial);
}
