/*
 * Read-only view of a device specification's description and concept groups.
 */
package com.selvomex.meterdriver.deviceidentification;

public interface IDeviceSpecification {
	String getDescription();

	MeasurementConcepts getMeasurementConcepts();

	PresentationConcepts getPresentationConcepts();

	BehaviorConcepts getBehaviorConcepts();
		
}
