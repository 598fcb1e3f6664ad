package f.b.b.match;

import app.telegram.decode.DeviceType;

/**
 * Interface for deriving and matching a string value for a device type
 */
public interface ValueMatcher {
    /**
     * Determine if a particular string represents a match to this matcher
     *
     * @param value - the string value to compare
     * @return - true if the value matches, false otherwise
     */
    boolean matches(String value);

    /**
     * Return the associated string value for the given device type
     *
     * @return - the associated string value, or null if there is none
     */
    String extract(DeviceType device);

}
