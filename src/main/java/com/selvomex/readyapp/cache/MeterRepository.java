/*
 * Contract for the meter cache. It offers counts, filtered lists and lookups of CachedMeter by id
 * or serial number. It also resolves serial numbers, encryption keys, MTU meter maps and MTU sync
 * ids. Cache control goes through reset, rebuildCache and isLoadingMeters, while reloadMeter
 * returns a fresh instance for one meter. The list and count methods that declare SQLException
 * pass database failures on to callers.
 */
package com.selvomex.readyapp.cache;

import com.selvomex.readyapp.db.model.InfoCodeDb;
import com.selvomex.readyapp.db.model.MeterDataPointSelvomexUniqueIdentificationUpdate;
import com.selvomex.readyapp.db.model.MtuMeterMap;
import com.selvomex.readyapp.orderexecution.OrderExecutionManager;

import app.util.Version;

import java.sql.SQLException;
import java.util.List;

public interface MeterRepository {
    String getMeterSerialNumber(String serialNumber, String encodedOutputId);
    int countMeters() throws SQLException;
    boolean isLoadingMeters();
    int countUngroupedMeters() throws SQLException;
    List<CachedMeter> getActiveMeters() throws SQLException;
    void reset();
    CachedMeter getMeterById(int meterId);
    List<CachedMeter> getUnmeasuredMeters() throws SQLException;
    MtuMeterMap findMtuMeterMap(String serialNumber, String oldDeviceNumber);
    String getEncryptionKey(String serialNumber);
    void setServerApiVersion(Version version);
    List<CachedMeter> getMeters() throws SQLException;
    void rebuildCache(OrderExecutionManager orderExecutionManager);
    List<String> getGatewaySerialNumbers();
    void applyUniqueIdUpdate(MeterDataPointSelvomexUniqueIdentificationUpdate update);
    void saveInfoCode(InfoCodeDb infoCode, CachedMeter cachedMeter);
    List<String> filterSerialNumbers(List<String> primaryMetadataSerials);
    CachedMeter reloadMeter(CachedMeter installedMeter);
    CachedMeter getMeterBySerialNumber(String lastDeviceMatch);
    CachedMeter findMeter(String serialNumber, boolean includeInactive);
    int getMtuSyncId(String serialNumber, String encodedOutputId);
    String resolveSerialNumber(String serial);
}
