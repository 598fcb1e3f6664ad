package com.selvomex.readyapp.meter;

import com.selvomex.readyapp.connection.KmpCommunicationDevice;
import com.selvomex.readyapp.db.model.Group;
import com.selvomex.readyapp.db.model.MeterUpdatePackage;
import com.selvomex.readyapp.error.FileValidationException;
import com.selvomex.readyapp.cache.CachedMeter;
import f.b.b.crypto.dto.PackitFileDto;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Drives UpdateHandler steps against a communication device and reports them to UpdateCallback
 * listeners.
 */
public interface UpdateController {
    void applyPackage(MeterUpdatePackage meterUpdatePackage, File dir) throws FileValidationException;
    void setConfig(PackitFileDto config);
    void setDevice(KmpCommunicationDevice communicationDevice);
    void setDevice(CachedMeter selectedMeter);
    void setDeviceFlags(KmpCommunicationDevice device, boolean resetConnection, boolean leaveConnectionOpen);
    void setHandlers(List<UpdateHandler> handlers);
    void queueHandlers(List<UpdateHandler> handlers);
    boolean isRunning();
    DeviceCategory getUpdateType();
    void replayLastState(UpdateCallback callback);
    void addListener(UpdateCallback listener);
    void clearListener(UpdateCallback listener);
    void replayLastProgress(UpdateCallback listener);
    List<UpdateTarget> getDevicesAlreadyUpdated();
    List<UpdateTarget> getDevices();
    void reset();

    void startUpdate();
    /**
     * The id of the selected update file, and the cached meter ids of the update file's
     * targets.
     */
    int getSelectedFileId();
    List<Integer> getMeterIds();
    void setSelectedFileId(int selectedFileId);

    PackitFileDto getConfig();

    // NB: Selected group names and serial numbers
    ArrayList<String> getSelectedGroupNames();
    void setSelectedGroupNames(ArrayList<String> groupNames);
    List<String> getSerialNumbers();
    /**
     * Makes the cached meter with this serial the only target and runs just the post-update
     * handlers against it at address, on a new thread.
     */
    void startPostUpdateHandlers(String serialNumber, int address);

    /**
     * Storage errors surface as SQLException and are left to the caller.
     */
    void setSelectedGroups(List<Group> groups) throws SQLException;

    List<UpdateTarget> getDevicesNeedingUpdate();

    void setSelectedMeter(CachedMeter meterEntity);
}
