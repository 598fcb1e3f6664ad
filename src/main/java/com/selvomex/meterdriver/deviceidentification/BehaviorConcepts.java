/*
 * Holds the behavior flags of one device specification, each false by default. Gson fills them
 * from the device table JSON, so field names must match its keys.
 */
package com.selvomex.meterdriver.deviceidentification;

public class BehaviorConcepts
{		
	public boolean Router = false;
	
	public boolean GatewayRouter = false;
	
	public boolean Mcxx3ConfigFirmwareUpdate = false;
	
	public boolean Mcxx3LoggerTypes = false;
	
	public boolean Mcxx3LoggerCommands = false;
	
	public boolean Mcxx1DayLogger = false;
		
	public boolean Mcxx1DayLoggerDelta = false;
	
	public boolean OpticalAuthenticatedSession = false;
	
	public boolean ConsumptionTypeViaMainTypeSubType = false;
	
	public boolean ConsumptionTypeViaRegister = false ;
}
