/*
 * Formats one fixed header name for whichever device is asked, via ObisCodes.formatForMeter.
 */
package f.b.b.match;

import app.telegram.decode.DeviceType;

public class HeaderValueMatcher implements ValueMatcher {
    final String headerName;

    public HeaderValueMatcher(String categoryName, String headerName) {
        this.headerName = headerName;
    }

    @Override
    public String extract(DeviceType device) {
        return ObisCodes.formatForMeter(device, this.headerName);
    }

    @Override
    public boolean matches(String testValue) {
        // The text before the first dot picks the device; the string matches only if it equals the
        // formatted header for that device.
        if(testValue == null || testValue.length() < 10 || !testValue.contains(".")) return false;
        DeviceType device = DeviceType.fromString(testValue.substring(0, testValue.indexOf(".")));
        String category = extract(device);
        return testValue.equals(category);
    }
}
