/*
 * Contract for driving one device connection: attach a device, then run checks, updates or command
 * batches. Callbacks go to a single listener, and reset returns the manager to its initial state.
 */
package com.selvomex.readyapp.c2;

import f.b.b.crypto.dto.PackitFileDto;

import com.selvomex.readyapp.db.model.OrderCommand;
import com.selvomex.readyapp.connection.KmpCommunicationDevice;
import com.selvomex.readyapp.meter.UpdateHandler;

import java.util.List;

public interface ConnectionManager {

    void removeListener(ConnectionListener listener);

    /**
     * When useEventCache is true, cached events are replayed to the new listener. In either case
     * the cache is emptied.
     */
    void setListener(ConnectionListener listener, boolean useEventCache);

    void attachDevice(KmpCommunicationDevice kmpCommunicationDevice);

    void startUpdate(PackitFileDto packitFile, List<UpdateHandler> boxTaskList, List<UpdateHandler> devTaskList, KmpCommunicationDevice kmpCommunicationDevice);

    void executeCommands(List<OrderCommand> orderCommands);

    void startDeviceCheck(KmpCommunicationDevice kmpCommunicationDevice);

    void reset();
}
