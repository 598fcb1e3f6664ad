package app.meter.reader.model;

import java.util.List;

public class RecordSlots extends MeterRecord {
   public List<RecordEntry> slots;

   // free entries out of a maximum of five
   public int remainingSlots() {
      // Clamped at zero when more than five entries are held; slots must not be null.
      return Math.max(5 - this.slots.size(), 0);
   }
}
