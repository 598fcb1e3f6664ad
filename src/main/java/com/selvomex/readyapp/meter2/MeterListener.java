package com.selvomex.readyapp.meter2;

/**
 * Callbacks for one meter session: connect, error, progress, activate and deactivate complete.
 */
public interface MeterListener {

    void onConnect();

    void onError(SetMeterRadioError error);

    void onProgressUpdate(ProgressCounter progress);

    void onDeactivateComplete();

    void onActivateComplete();
}
