package meter.decode.values;

import meter.base.ByteReader;
import app.link.command.Frame;
import app.link.command.KeyFrame;
import app.link.command.SimpleFrame;

import java.nio.ByteBuffer;

/**
 * Detects the frame type at a starting byte.
 */
public final class RecordFactory
{
    // --------------------------------------------------------------------
    // Methods
    // --------------------------------------------------------------------

    /**
     * Detect the frame type at the given offset.
     *
     * @param offset    Offset of the first byte to inspect.
     * @param fileBytes Bytes to inspect.
     * @return A detected object (KeyFrame or SimpleFrame),
     * or 'null' if no frame is detected
     */
    public static Frame create(int offset, byte[] fileBytes)
    {
        // Reading starts at offset. An offset equal to the length makes the first get throw, and a
        // larger offset makes wrap throw.
        ByteBuffer fileReader = ByteBuffer.wrap(fileBytes, offset, fileBytes.length - offset);
        byte frameId1 = fileReader.get();
        switch (frameId1)
        {
            // 01 10: simple frame
            case (byte) 0x1:
                // A 0x01 not followed by 0x10 returns null. A 0x01 in the last byte throws,
                // because there is no second byte to read.
                if (fileReader.get() != (byte) 0x10)
                    break;
                return new SimpleFrame();
            // 20: frame carrying all remaining bytes
            case (byte) 0x20:
                // Takes every byte after the 0x20 id, to the end of the array.
                return new KeyFrame(ByteReader.readBytes(fileReader, fileReader.remaining()));

            default:
                break;

        }
        // Return null if unknown frame id
        return null;
    }
}
