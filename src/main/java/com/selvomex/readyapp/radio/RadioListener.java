package com.selvomex.readyapp.radio;

/**
 * Interface for getting updates from the RadioManager.
 */
public interface RadioListener {
    /**
     * Called with information about progress of RadioManager work.
     * @param progress progress, from 0 to 100
     * @param state state of RadioManager work
     */
    void onProgress(int progress, RadioProgressState state);

    /**
     * Called when the RadioManager work is complete.
     */
    void onComplete();

    /**
     * Called if an error occurred during the RadioManager work.
     * @param error error code. Is never NONE.
     */
    void onError(RadioError error);
}
