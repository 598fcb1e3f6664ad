/*
 * Checked exception extended by the state and timeout exceptions, with an optional cause.
 */
package app.errors;

public class DeviceException extends Exception {
    public DeviceException(String message) {
        super(message);
    }

    public DeviceException(String message, Exception ex) {
        super(message, ex);
    }
}
