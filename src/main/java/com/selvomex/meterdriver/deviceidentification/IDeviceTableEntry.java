/*
 * Entry protocol: check requiresSupplementalFilters, send the request, then resolve the
 * specification.
 */
package com.selvomex.meterdriver.deviceidentification;

import app.telegram.model.KmpPacket;

public interface IDeviceTableEntry {
	IDeviceSpecification getSpecification(KmpPacket response);
	
	boolean requiresSupplementalFilters();
	
	KmpPacket getSupplementalFiltersRegisterRequest(int fromAdr3);
}
