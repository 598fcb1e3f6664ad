/*
 * Address with a list of entries that starts empty; equality ignores the entries.
 */
package app.meter.reader.model;

import java.util.ArrayList;
import java.util.List;

public class RecordGroup extends DeviceAddress {
   public List<RecordEntry> records = new ArrayList<>();

}
