/*
 * Names the stages of a logger read, plus an Error state.
 */
package com.selvomex.readyapp.logger2;

public enum LoggerState {
	Inactive,
	ConnectingToMeter,
	GetDeviceConfigInProgress,
	GetDeviceConfigFinished,
	LoggerReadingInProgress,
	LoggerReadingFinished,
    Error
}
