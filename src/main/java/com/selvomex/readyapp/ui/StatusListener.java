package com.selvomex.readyapp.ui;

/**
 * Listens for status updates (messages and busy state).
 */
public interface StatusListener {
    /**
     * Show activity progress
     */
    public abstract void setBusy(boolean busy);
    /**
     * Show a message to the user
     */
    public abstract void showMessage(String message);
    /**
     * Clear message to the user
     */
    public abstract void clearMessage();
}
