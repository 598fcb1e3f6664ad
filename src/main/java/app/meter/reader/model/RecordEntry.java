/*
 * Serializable entry holding a channel, a counter and an owning address.
 */
package app.meter.reader.model;

import java.io.Serializable;

public class RecordEntry implements Serializable {
   public int channel;
   public long counter;
   public DeviceAddress owner;

}
