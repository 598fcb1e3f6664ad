/*
 * Maps a device's meter category to a value: extract returns the first ValueMapping whose category
 * equals that of the device, formatted by ObisCodes.formatForMeter, or null if none matches.
 */
package f.b.b.match;

import app.telegram.decode.DeviceType;
import app.telegram.decode.MeterCategory;

public class ConditionalValueMatcher implements ValueMatcher {
    final ValueMapping[] entries;

    public ConditionalValueMatcher(String categoryName, ValueMapping... entries) {
        this.entries = entries;
    }

    @Override
    public String extract(DeviceType device) {
        MeterCategory category = MeterCategory.categoryOf(device);
        for(ValueMapping entry : entries) {
            if(entry.type == category) {
                return ObisCodes.formatForMeter(device, entry.value);
            }
        }
        return null;
    }

    @Override
    public boolean matches(String testValue) {
        // Needs a non-null string of at least 10 characters containing a dot; the text before the
        // first dot picks the device, and the string must equal what extract gives.
        if(testValue == null || testValue.length() < 10 || !testValue.contains(".")) return false;
        DeviceType device = DeviceType.fromString(testValue.substring(0, testValue.indexOf(".")));
        String category = extract(device);
        return testValue.equals(category);
    }
}
