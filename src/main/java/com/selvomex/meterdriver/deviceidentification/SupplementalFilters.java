/*
 * Extra matching rules for a specification, filled from JSON by Gson.
 */
package com.selvomex.meterdriver.deviceidentification;

import java.util.List;

public class SupplementalFilters
{	
	/**
	 * Case-insensitive patterns matched in full against the software revision register text.
	 */
	public List<String> SoftwareRevisions;
	
	public boolean BasicKmpAddressing;
	
	public boolean ExtendedKmpV3Addressing;
}
