package app.telegram.decode;

import app.errors.DeviceException;

public interface FrameDecoder
{
    /**
     * Gets plaintext from the encrypted frame for decoding.
     */
    Telegram decode(byte[] key) throws DeviceException;

    boolean hasKey() throws DeviceException;
}
