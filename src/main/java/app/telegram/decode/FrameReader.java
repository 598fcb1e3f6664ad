/*
 * Big-endian byte reader over a frame's bytes whose error factories build device exceptions. The
 * message-only, byte and BCD variants reverse the inherited byte buffer in place before returning,
 * so a reader that produced such an error holds its bytes in reverse order.
 */
package app.telegram.decode;

import app.errors.DataException;
import app.errors.DeviceException;
import app.errors.DeviceStateException;
import java.util.Arrays;
import java.util.LinkedList;
import meter.base.BigEndianStream;
import meter.base.ByteArrays;
import meter.base.ByteFormat;

public class FrameReader extends BigEndianStream {

    @Override
    public Exception newError(String message) {
        DeviceStateException dse = new DeviceStateException(message);
        ByteArrays.reverseInPlace(bytes);

        return dse;
    }
    
    public Exception newError(String message, byte byte1) {
        return newError(message, (int) byte1);
    }

    /**
     * A null BCD value falls back to the message-only error; otherwise its byte length only picks
     * the private overload and is not kept.
     */
    public Exception newError(String message, BcdValue value) throws DataException {
        if (value == null){
            return newError(message);
        }

        return newError(message, value.getByteLength());
    }

    private DeviceStateException newError(String message, int integer) {
        DeviceStateException result = new DeviceStateException(message);
        ByteArrays.reverseInPlace(bytes);

        return result;
    }
    
    @Override
    public Exception newErrorWithCause(String message, Exception cause) {
        return new DeviceException(message, cause);
    }

    public FrameReader() {
        super();
    }

    public FrameReader(byte[] bytes) {
        // Bytes are boxed into a LinkedList for the base stream.
        super(new LinkedList<>(Arrays.asList(ByteFormat.toBoxed(bytes))));
    }
}
