package com.selvomex.readyapp.callbacks;

/**
 * Order progress events that OrderManager posts to its screens on the main thread.
 */
public interface UiCallback {
    /** The order has finished. */
    void onOrderFinished();

    /** A meter failed; the argument is its serial number. */
    void onMeterFailed(String serialNumber);

    /** A meter is neither done nor failed, so it can be retried. */
    void onMeterRetryable(String serialNumber);

    /** Work on a meter started. */
    void onMeterStarted(String serialNumber);

    /** A meter is done. */
    void onMeterDone(String serialNumber);

    /** The order load ended; true when it succeeded. */
    void onOrderLoaded(boolean success);

    void onProgress(boolean indeterminate, int progress, int total);
}
