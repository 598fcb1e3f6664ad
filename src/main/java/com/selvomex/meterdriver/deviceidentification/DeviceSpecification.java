/*
 * Plain holder for one specification's description and concept groups, filled by Gson from the
 * device table JSON. Its getters expose the fields through IDeviceSpecification, and
 * SupplementalFilters is read directly by Device.
 */
package com.selvomex.meterdriver.deviceidentification;

public class DeviceSpecification implements IDeviceSpecification
{
	public String Description;
	public MeasurementConcepts MeasurementConcepts;
	public PresentationConcepts PresentationConcepts;
	public BehaviorConcepts BehaviorConcepts;
	public SupplementalFilters SupplementalFilters;
	
	@Override
	public String getDescription() {
		return Description;
	}
	@Override
	public MeasurementConcepts getMeasurementConcepts() {
		return MeasurementConcepts;
	}
	@Override
	public PresentationConcepts getPresentationConcepts() {
		return PresentationConcepts;
	}
	@Override
	public BehaviorConcepts getBehaviorConcepts() {
		return BehaviorConcepts;
	}
}
