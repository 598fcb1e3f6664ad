package meter.base;

/**
 * An enum with a one-byte wire code: convert() gives the code, convert(byte) the constant for a code.
 */
public interface ByteEnum<T> {
    byte convert();

    T convert(byte data);
}
