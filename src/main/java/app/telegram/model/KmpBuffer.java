/*
 * Extends a big-endian byte stream with KMP reads and writes: fixed-width unsigned numbers, padded
 * ASCII strings, sub-command checks and removal of byte ranges. Errors come out as KmpException
 * through the overridden factories. Methods without a throws clause pass checked failures on
 * unchecked through sneakyThrow. The inherited byte list and working index are shared state that
 * removeBytes and subBuffer both use.
 */
package app.telegram.model;

import meter.base.BigEndianStream;
import meter.base.ByteEnum;
import meter.base.ByteStream;
import meter.base.ByteUtil;
import meter.base.ByteFormat;
import kmp.error.KmpException;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class KmpBuffer extends BigEndianStream
{

    public KmpBuffer(List<Byte> bytes)
    {
        super(bytes);
    }

    public KmpBuffer(String filename)
    {
        super(filename);
    }

    /**
     * The array is copied into a LinkedList because the list from Arrays.asList is fixed-size, and
     * removeBytes must be able to shrink it.
     */
    public KmpBuffer(byte[] bytes)
    {
        super(new LinkedList<>(Arrays.asList(ByteFormat.toList(bytes))));
    }

    public KmpBuffer()
    {
    }

    /**
     * Write a number into N number of bytes, big endian
     *
     * @param number The number to write
     * @param N      The number of bytes to write into
     */
    public void writeNumber(long number, int N)
    {
        try
        {
            // The loops treat the result as eight bytes, most significant first, and require the
            // leading 8 - N bytes to be zero. For example, 0x1234 with N = 2 writes 0x12 0x34.
            // 0x10000 with N = 2 fails because a dropped byte is 0x01, and any negative number
            // fails because its high bytes are 0xFF.
            byte[] bytes = ByteUtil.toBytes(number);

            int start = 8 - N;
            for (int i = 0; i < start; i++)
            {
                if (bytes[i] != 0)
                {
                    throw newException(String.format("Can't encode value %s in %s bytes", number, N));
                }
            }
            for (int i = start; i < 8; i++)
            {
                writeByte(bytes[i]);
            }
        }
        catch (Throwable thrown)
        {
            // Rethrows the KmpException, or any failure from writeByte, unchanged even though the
            // method declares no checked exception.
            throw sneakyThrow(thrown);
        }
    }

    public void writeLong(long number, int N)
    {
        writeNumber(number, N);
    }

    public long readValue(byte bytes) {
        try {
            if (bytes > 8) {
                throw newException("Illegal numberOfbytes value");
            }
            // Each read byte is stored from index bytes-1 down to 0, and the whole array is then
            // reversed. With bytes = 2 and input 0x12 0x34, data is 34 12 00…00, which reverses to
            // 00…00 12 34, so the value sits in the low end with zero high bytes.
            final byte[] data = new byte[8];
            for (int i = 0; i < bytes; i++) {
                data[bytes - 1 - i] = readByte();
            }
            ByteFormat.reverse(data);
            return ByteUtil.toLong(data, 0);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Decodes exactly as readValue does.
     */
    public long readLong(byte bytes) {
        try {
            if (bytes > 8) {
                throw newException("Illegal numberOfbytes value");
            }
            final byte[] data = new byte[8];
            for (int i = 0; i < bytes; i++) {
                data[bytes - 1 - i] = readByte();
            }
            ByteFormat.reverse(data);
            return ByteUtil.toLong(data, 0);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public <E extends Enum<E> & ByteEnum<E>> void expectSubCommand(E subCommandId)
            throws Exception {
        // Enum constants are unique, so the != test compares the decoded constant with the
        // expected one directly.
        final E readId = readByteEnum(subCommandId);
        if (readId != subCommandId) {
            throw new KmpException(String.format("SubCommandId should have been %#x, but was %#x",
                    subCommandId.convert(), readId.convert()));
        }
    }

    public String readString(int count)
            throws Exception {
        try {
            final byte[] data = readBytes(count);
            // Reads exactly count bytes and trims characters up to space, so zero or space padding
            // written by writeString is dropped.
            return new String(data, StandardCharsets.US_ASCII).trim();
        } catch (UnsupportedEncodingException e) {
            throw new KmpException("US-ASCII is not supported on this device");
        }
    }

    public byte[] removeBytes(int index, int count)
            throws KmpException {
        // index + count may equal the size, which removes through the last byte.
        if (index + count > bytes.size()) {
            throw newError("Cannot remove bytes outside the range of data");
        }
        // The removed bytes are copied before removeRange alters the list, because subList is only
        // a view of it.
        final List<Byte> removed = new LinkedList<>(bytes.subList(index, index + count));
        ByteFormat.removeRange(bytes, index, count);
        // With working index 5, removing 2 bytes at 1 moves it to 3. Removing 3 bytes at 4 moves
        // it to 4, which is the first byte after the removed range.
        if (index + count <= this.index) {
            // the removed range lies wholly behind the current working index, so shift it back by the count
            this.index -= count;
        } else if (index <= this.index) {
            // the removal point is behind the current working index, so the working index should be moved
            this.index = index;
        }
        return ByteFormat.toByteArray(removed);
    }

    public void writeString(String value, int count)
    {
        if (value == null) {
            throw new IllegalArgumentException("No string provided");
        }
        // Uses the platform default charset and always writes exactly count bytes. A longer value
        // is cut off and a shorter one is padded with zeros, so "AB" with count 4 gives 41 42 00
        // 00.
        byte[] data = value.getBytes();
        for (int i = 0; i < count; i++) {
            if (i < data.length) {
                writeByte(data[i]);
            } else {
                writeByte((byte) 0);
            }
        }
    }

    //region Exceptions
    @Override
    public KmpException newError(String message) {
        // removeBytes raises its range error through this factory.
        return new KmpException(message);
    }

    @Override
    public KmpException newErrorWithCause(String message, Exception cause) {
        return new KmpException(message, cause);
    }

    public KmpException newException(String message) {
        return new KmpException(message);
    }

    public KmpException newExceptionWithCause(String message, Exception cause) {
        return new KmpException(message, cause);
    }
    //endregion

    public ByteStream subBuffer(int N) throws Exception {
        // The new buffer covers the next N bytes from the working index, and this buffer's index
        // is not advanced.
        requireAvailable(N);
        return new KmpBuffer(bytes.subList(index, index + N));
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original throwable propagates. The RuntimeException
        // return type only lets callers write throw.
        throw (T) thrown;
    }
}
