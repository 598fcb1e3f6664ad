/*
 * Failure causes that actions wrap in a LoggerManagerError; GetLoggerDeviceInfoAction reports
 * several of them through its listener.
 */
package com.selvomex.readyapp.logger2;

public enum ErrorReason {
	WrongMeterNumber,
	UnSupportedMeterType,
	GatewayHasNoMetersAttached,
	CommunicationProblem,
	CommunicationConnectionLost,
	LoggerDataInvalid,
	TechnicalProblem,
	NoLoggerData,
	InvalidMeterNumber,
	MeterCommunicationProblem,
	MeterUpdateInProgress,
	OpticalAuthenticatedSessionNoValidKeyFound,
	OpticalAuthenticatedSessionCouldNotBeEstablished,
	WrongRegistersCount,
}
