package com.selvomex.readyapp.callbacks;

/**
 * Order progress events that OrderManager posts to its screens on the main thread.
 */
public interface UiCallback {
    /** The order has finished. */
    void onStart();

    /** A meter failed; the argument is its serial number. */
    void showDialog(String serialNumber);

    /** A meter is neither done nor failed, so it can be retried. */
    void showWarning(String serialNumber);

    /** Work on a meter started. */
    void showInfo(String serialNumber);

    /** A meter is done. */
    void showToast(String serialNumber);

    /** The order load ended; true when it succeeded. */
    void setBusy(boolean success);

    void setProgress(boolean indeterminate, int progress, int total);
}
