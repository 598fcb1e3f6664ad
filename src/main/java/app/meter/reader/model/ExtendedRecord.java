/*
 * Record with a kind, a slot list and a flag byte; only kind 10 caps slots at five.
 */
package app.meter.reader.model;

import java.util.List;

public class ExtendedRecord extends MeterRecord {
   public boolean active;
   public int kind;
   public String label2;
   public List<RecordEntry> slotList;
   public byte flags2;
   public int index = -1;

   // only kind 10 has a slot limit; -1 otherwise
   public int remainingSlots() {
      return this.kind == 10 ? Math.max(5 - this.slotList.size(), 0) : -1;
   }

   public boolean isEnabled() {
      // Enabled means bit 0 is clear, so flags2 = 3 gives false.
      return (this.flags2 & 1) == 0;
   }
}
