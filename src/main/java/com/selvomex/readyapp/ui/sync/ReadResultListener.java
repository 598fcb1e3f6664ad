package com.selvomex.readyapp.ui.sync;

/**
 * Receives the badge information computed by {@link BadgeInfoUpdater}.
 */
public interface ReadResultListener {
    /**
     * BadgeInfoUpdater calls both overloads on the main thread.
     */
    void onResult(ReadStage stage, boolean result);
    void onResult(ReadStage stage, int result);
}
