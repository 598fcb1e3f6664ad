package com.selvomex.readyapp.radio;

/**
 * Interface for controlling the RadioManager.
 */
public interface RadioController {

    /**
     * @return State of the RadioManager.
     */
    RadioProgressState getState();

    /**
     * Progress for the RadioManager, from 0 to 100.
     * @return Progress for the RadioManager, from 0 to 100.
     */
    int getProgress();

    /**
     * @return True if an error has occured during the last execution of RadioManager.
     */
    boolean hasError();

    /**
     * @return True if RadioManager has been started.
     */
    boolean isStarted();

    /**
     * Set listener for updates from the RadioManager.
     */
    void setListener(RadioListener listener);

    /**
     * Removes the listener; progress, completion and errors then go unreported, but the getters
     * can still be polled.
     */
    void clearListener();
	
	/**
	 * Returns to progress 0, NOT_STARTED and no error; the listener is kept.
	 */
	void reset();

	/**
	 * Starts radio activation flow, using the specified serial number to verify the meter is correct.
	 * @param serialNumber serial number to verify the meter is correct.
	 */
	void enableRadio(String serialNumber);

    /**
     * Get error of the current instance of {@code RadioManager}.
     * @return error The current error.
     */
    RadioError getError();
}
