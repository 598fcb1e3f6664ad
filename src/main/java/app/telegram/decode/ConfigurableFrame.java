/*
 * Lets a frame fill its own state from a FrameReader, failing with DeviceException.
 */
package app.telegram.decode;

import app.errors.DeviceException;

public interface ConfigurableFrame
{
    void configure(FrameReader reader) throws DeviceException;
}
