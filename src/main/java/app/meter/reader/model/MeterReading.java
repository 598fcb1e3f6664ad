/*
 * Reading that is built either empty, with label "000000" and zeroed serial and code bytes, or
 * from a decoded frame supplying serial, manufacturer bytes and version.
 */
package app.meter.reader.model;

import app.devices.MeterModel;
import app.telegram.decode.WMBusFrame;
import meter.base.ByteConverter;

public class MeterReading extends MeterRecord {
   public MeterModel value;
   public boolean valid;

   public MeterReading() {
      this.label = "000000";
      this.serialBytes = new byte[4];
      this.codeBytes = new byte[2];
   }

   public MeterReading(WMBusFrame frame) {
      this.label = String.valueOf(frame.getSerialNumber());
      // The frame's serial number is stored in BCD form in serialBytes.
      this.serialBytes = ByteConverter.intToBcd((int)frame.getSerialNumber());
      this.codeBytes = frame.getManufacturerBytes();
      this.versionMajor = frame.getVersion();
      // The device-type byte goes into versionMinor, so packCodeFirst ends with version then
      // device type.
      this.versionMinor = frame.getDeviceTypeByte();
      frame.getVersion();
   }
}
