package com.selvomex.readyapp.radio;

/**
 * The radio manager is always in one of these states, reflecting where it is at in the activation process.
 */
public enum RadioProgressState {
	/**
	 * Set by reset(); isStarted() is false only in this state.
	 */
	NOT_STARTED,
    RUNNING,
    FINISHED,
    ERROR
}
