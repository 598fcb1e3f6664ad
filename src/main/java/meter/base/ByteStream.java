package meter.base;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of bytes with a read index: reads take bytes from the index on, writes append at the end.
 * Numbers of more than one byte go most significant byte first. Errors come from newError, so each
 * protocol reports its own exception type.
 */
public abstract class ByteStream {
    protected List<Byte> bytes;
    protected int index;

    protected ByteStream() {
        this(new ArrayList<>());
    }

    protected ByteStream(List<Byte> bytes) {
        this.bytes = bytes;
    }

    /** The bytes a hex text gives (a KMP frame as the device monitor sends it). */
    protected ByteStream(String hex) {
        this();
        for (byte b : ByteStringDecoder.fromHex(hex)) {
            bytes.add(b);
        }
    }

    public abstract Exception newError(String message);

    public abstract Exception newErrorWithCause(String message, Exception cause);

    public Exception createException(String message, byte code) {
        return newError(message);
    }

    //region state
    public List<Byte> getBytes() {
        return bytes;
    }

    public byte[] toByteArray() {
        return ByteFormat.toByteArray(bytes);
    }

    /** Where the next write lands: the number of bytes held. */
    public int getPosition() {
        return bytes.size();
    }

    public int remaining() {
        return bytes.size() - index;
    }

    public boolean hasRemaining() {
        return remaining() > 0;
    }

    public boolean hasBytes(int count) {
        return remaining() >= count;
    }

    public boolean hasAtLeast(int count) {
        return hasBytes(count);
    }

    public void requireAvailable(int count) throws Exception {
        ensureAvailable(count, String.format("%s bytes needed, %s available", count, remaining()));
    }

    public void ensureAvailable(int count, String message) throws Exception {
        if (!hasBytes(count)) {
            throw newError(message);
        }
    }

    public void assertFullyRead() throws Exception {
        if (hasRemaining()) {
            throw newError(String.format("%s bytes left unread", remaining()));
        }
    }
    //endregion

    //region reading
    public byte readByte() throws Exception {
        requireAvailable(1);
        return bytes.get(index++);
    }

    public byte[] readBytes(int count) throws Exception {
        requireAvailable(count);
        byte[] result = new byte[count];
        for (int i = 0; i < count; i++) {
            result[i] = bytes.get(index++);
        }
        return result;
    }

    public void skip(int count) throws Exception {
        requireAvailable(count);
        index += count;
    }

    /** Reads count bytes as an unsigned number, most significant first. */
    public long readNumber(int count) {
        try {
            if (count > 8) {
                throw newError("Illegal number of bytes: " + count);
            }
            long value = 0;
            for (byte b : readBytes(count)) {
                value = (value << 8) | (b & 0xFF);
            }
            return value;
        } catch (Exception e) {
            throw rethrow(e);
        }
    }

    public short readShort() throws Exception {
        requireAvailable(2);
        return (short) readNumber(2);
    }

    public int readUnsignedShort() throws Exception {
        requireAvailable(2);
        return (int) readNumber(2);
    }

    public int readInt() throws Exception {
        requireAvailable(4);
        return (int) readNumber(4);
    }

    public long readLong() throws Exception {
        requireAvailable(8);
        return readNumber(8);
    }

    public <E extends Enum<E> & ByteEnum<E>> E readByteEnum(E sample) throws Exception {
        byte code = readByte();
        E value = sample.convert(code);
        if (value == null) {
            throw newError(String.format("Unknown %s code %#x", sample.getDeclaringClass().getSimpleName(), code));
        }
        return value;
    }

    public <E extends Enum<E> & ByteEnum<E>> E readEnum(E sample) throws Exception {
        return readByteEnum(sample);
    }

    /** An IntEnum goes on the wire as a two-byte word. */
    public <E extends Enum<E> & IntEnum<E>> E readIntEnum(E sample) throws Exception {
        int code = readUnsignedShort();
        E value = sample.convert(code);
        if (value == null) {
            throw newError(String.format("Unknown %s code %#x", sample.getDeclaringClass().getSimpleName(), code));
        }
        return value;
    }

    public <E extends Enum<E> & IntEnum<E>> E readWordEnum(E sample) throws Exception {
        return readIntEnum(sample);
    }
    //endregion

    //region writing
    public void writeByte(byte value) {
        bytes.add(value);
    }

    public void writeByte(int value) {
        bytes.add((byte) value);
    }

    /** Writes one byte, refusing values outside 0..255. */
    public void writeByteChecked(int value) {
        if (value < 0 || value > 0xFF) {
            throw new IllegalArgumentException(String.format("Value %s does not fit in one byte", value));
        }
        writeByte(value);
    }

    public void writeBytes(byte[] values) {
        for (byte b : values) {
            bytes.add(b);
        }
    }

    public void writeBytes(List<Byte> values) {
        bytes.addAll(values);
    }

    public void writeList(List<Byte> values) {
        bytes.addAll(values);
    }

    protected void writeBigEndian(long value, int count) {
        for (int i = count - 1; i >= 0; i--) {
            bytes.add((byte) (value >> (8 * i)));
        }
    }

    public void writeShort(int value) {
        writeBigEndian(value, 2);
    }

    public void putShort(int value) {
        writeShort(value);
    }

    public void writeUnsignedShort(int value) {
        writeShortChecked(value);
    }

    public void writeWord(int value) {
        writeShortChecked(value);
    }

    public void writeLength(int value) {
        writeShortChecked(value);
    }

    /** Writes a two-byte word, refusing values outside 0..65535. */
    public void writeShortChecked(int value) {
        if (value < 0 || value > 0xFFFF) {
            throw new IllegalArgumentException(String.format("Value %s does not fit in two bytes", value));
        }
        writeBigEndian(value, 2);
    }

    /** The two-byte word that readShort reads back. */
    public void writeBcd(int value) {
        writeBigEndian(value, 2);
    }

    public void writeInt(int value) {
        writeBigEndian(value, 4);
    }

    public void writeLong(long value) {
        writeBigEndian(value, 8);
    }

    public void writeByteEnum(ByteEnum<?> value) {
        writeByte(value.convert());
    }

    public void writeEnum(ByteEnum<?> value) {
        writeByteEnum(value);
    }

    public void writeIntEnum(IntEnum<?> value) {
        writeShortChecked(value.convert());
    }

    public void writeWordEnum(IntEnum<?> value) {
        writeIntEnum(value);
    }
    //endregion

    @Override
    public boolean equals(Object o) {
        return o instanceof ByteStream && bytes.equals(((ByteStream) o).bytes);
    }

    @Override
    public int hashCode() {
        return bytes.hashCode();
    }

    @Override
    public String toString() {
        return ByteFormat.toHex(toByteArray());
    }

    // throws a checked exception without declaring it
    @SuppressWarnings("unchecked")
    protected static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
