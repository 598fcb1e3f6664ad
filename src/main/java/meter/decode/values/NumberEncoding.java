package meter.decode.values;

/**
 * Number encoding.
 * Number value data can be interpreted or encoded in multiple ways.
 */
public enum NumberEncoding
{
    /**
     * NumberValue leaves the value null for this encoding.
     */
    None,

    UnsignedDecimal,

    SignedDecimal,

    FloatingPoint,
}
