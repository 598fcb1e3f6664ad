package com.selvomex.readyapp.installation.worker;

import com.selvomex.readyapp.radiosurvey.EndpointDevice;
import com.selvomex.readyapp.radiosurvey.RadioProtocol;
import com.selvomex.readyapp.model.DeviceCheckError;

/**
 * Callbacks from the installation worker, called from the worker thread.
 */
public interface WorkerListener {
    /**
     * All three are called on the worker thread; implementations post to the UI themselves.
     */
    void onProgress(int progress, WorkerStep step);
    void onError(DeviceCheckError deviceCheckError);
    void onComplete(EndpointDevice result, RadioProtocol resultType, boolean partial);
}
