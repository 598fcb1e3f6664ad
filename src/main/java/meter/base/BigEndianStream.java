package meter.base;

import java.util.List;

/**
 * A ByteStream read and written most significant byte first.
 */
public abstract class BigEndianStream extends ByteStream {

    protected BigEndianStream() {
        super();
    }

    protected BigEndianStream(List<Byte> bytes) {
        super(bytes);
    }

    protected BigEndianStream(String filename) {
        super(filename);
    }
}
