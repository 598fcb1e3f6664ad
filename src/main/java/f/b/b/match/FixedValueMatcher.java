/*
 * Ignores the device: extract always returns the stored value, and matches is plain string
 * equality, so a null test value never matches.
 */
package f.b.b.match;

import app.telegram.decode.DeviceType;

public class FixedValueMatcher implements ValueMatcher {
    final String value;

    public FixedValueMatcher(String categoryName, String value) {
        this.value = value;
    }

    @Override
    public String extract(DeviceType device) {
        return this.value;
    }

    @Override
    public boolean matches(String testValue) {
        return this.value.equals(testValue);
    }

    public String getValue() {
        return this.value;
    }
}
