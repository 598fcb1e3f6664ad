/*
 * Checked exception with only a message, outside the DeviceException hierarchy.
 */
package app.errors;

public class FrameException extends Exception {
    public FrameException(String message) {
        super(message);
    }
}
