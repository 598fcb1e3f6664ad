/*
 * Subtype of DeviceException that takes only a message, with no cause.
 */
package app.errors;

public class DeviceTimeoutException extends DeviceException {
    public DeviceTimeoutException(String message) {
        super(message);
    }
}
