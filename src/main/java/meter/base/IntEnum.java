package meter.base;

/**
 * An enum with an integer wire code: convert() gives the code, convert(int) the constant for a code.
 */
public interface IntEnum<T> {
    int convert();

    T convert(int data);
}
