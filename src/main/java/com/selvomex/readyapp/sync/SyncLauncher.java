/*
 * Defines how a synchronization is started and observed. start returns a SyncHandle that gives the
 * state and error and allows cancellation, and outcomes are reported through the SyncCallback
 * methods.
 */
package com.selvomex.readyapp.sync;

import com.selvomex.readyapp.mapper.ServerApi;

/// SyncLauncher provides the entry point of a synchronization
public interface SyncLauncher {
    SyncHandle start(SyncCallback callback, PcSettings settings, String deviceName, String deviceId);
    void setClient(ServerApi api);

    enum SyncState {
        IN_PROGRESS,
        SUCCESS,
        ERROR
    }

    /**
     * A marker type with no methods; onResult passes it as the result of a sync.
     */
    interface SyncToken {
    }

    interface SyncCallback {
        void onSuccess(SyncHandle task);
        void onResult(SyncHandle task, SyncToken result);
        void onFailure(SyncHandle task);
        void onError(Exception error);
        void onFinish(SyncHandle task);
    }

    interface SyncHandle {
        SyncState getState();
        Exception getError();
        void cancel();
    }
}
