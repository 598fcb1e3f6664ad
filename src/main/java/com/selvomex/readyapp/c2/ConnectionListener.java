/*
 * Receives every event forwarded by C2ConnectionManager. Events that arrived while no listener was
 * set can be replayed to the new listener through setListener.
 */
package com.selvomex.readyapp.c2;

import com.selvomex.readyapp.db.model.OrderCommand;
import com.selvomex.readyapp.model.DeviceCheckError;
import com.selvomex.readyapp.model.DeviceCheckState;
import com.selvomex.readyapp.model.DeviceData;
import com.selvomex.readyapp.meter.DeviceUpdateManager;
import com.selvomex.readyapp.order.status.StatusHolder;

public interface ConnectionListener {
    void onOperationCanceled(String serialNumber);
    void onNotConverterConnectedFault();

    void onDeviceDisconnected();

    void onDeviceCheckError(String serialNumber, DeviceCheckError error);

    /**
     * For update progress from C2ConnectionManager, indeterminate is always true, and the resource ids are
     * the fixed configuring strings.
     */
    void onProgress(boolean indeterminate, int cur, int max, int titleResId, int msgResId);

    /**
     * Called for a successful device check. The serial number is not passed, so callers read it
     * from the data.
     */
    void onDeviceData(DeviceData deviceData);

    /**
     * Called for every device-check state other than SUCCESS and ERROR.
     */
    void onDeviceCheckEvent(String serialNumber, DeviceCheckState event);

    void onCommandFinished(String serialNumber, OrderCommand command, StatusHolder item);

    void onOperationFailed(String serialNumber);

    void onOperationStarted(String serialNumber);

    void onOperationFinished(String serialNumber);

    /**
     * The serial number is null when the update target was null.
     */
    void onDeviceUpdateEvent(String serialNumber, DeviceUpdateManager.UpdateEvent event);

}
