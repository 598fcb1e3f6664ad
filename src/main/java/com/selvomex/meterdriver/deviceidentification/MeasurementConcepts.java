/*
 * Measurement flags for one device specification, filled from JSON by Gson; Volume also defaults
 * to false.
 */
package com.selvomex.meterdriver.deviceidentification;

public class MeasurementConcepts
{		
	public boolean Volume;
	
	public boolean Energy = false;
	
	public boolean InfoCodeLegacy = false;
	
	public boolean InfoCodeMTU = false;
	
	public boolean InfoCodeWaterInfoBits = false;
	
	public boolean InfoCodeXx3 = false;
	
	public boolean InputAB = false;
}
