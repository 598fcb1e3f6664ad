/*
 * Shared base for meter record types, adding nothing to DeviceAddress.
 */
package app.meter.reader.model;

public abstract class MeterRecord extends DeviceAddress {
}
