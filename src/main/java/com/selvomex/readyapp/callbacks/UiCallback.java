package com.selvomex.readyapp.callbacks;

/**
 * Order progress events that OrderManager posts to its screens on the main thread.
 */
public interface UiCallback {
    /** The order has finished. */
    void onStart();

    /** A meter completed; the argument is its serial number. */
    void showDialog(String serialNumber);

    /** A meter failed. */
    void showWarning(String serialNumber);

    /** Work on a meter started. */
    void showInfo(String serialNumber);

    /** A meter paused and can be retried. */
    void showToast(String serialNumber);

    /** The order load ended; true when it succeeded. */
    void setBusy(boolean success);

    void setProgress(boolean indeterminate, int progress, int total);
}
