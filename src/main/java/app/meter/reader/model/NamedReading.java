/*
 * Meter record pairing a meter model value with free text.
 */
package app.meter.reader.model;

import app.devices.MeterModel;

public class NamedReading extends MeterRecord {
   public MeterModel value;
   public String text;
}
