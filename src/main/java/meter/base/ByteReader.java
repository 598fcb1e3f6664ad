package meter.base;

import java.nio.ByteBuffer;

/**
 * Takes a run of bytes from a ByteBuffer.
 */
public final class ByteReader {
    private ByteReader() {
    }

    public static byte[] readBytes(ByteBuffer buffer, int count) {
        byte[] result = new byte[count];
        buffer.get(result);
        return result;
    }
}
