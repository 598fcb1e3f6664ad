/*
 * Subtype of DeviceException, so handlers catching DeviceException also receive it.
 */
package app.errors;

public class DeviceStateException extends DeviceException {
    public DeviceStateException(String message) {
        super(message);
    }

    public DeviceStateException(String message, Exception ex) {
        super(message, ex);
    }
}
