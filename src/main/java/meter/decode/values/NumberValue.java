/*
 * Decodes a number from raw bytes according to the definition's encoding and scale. BCD data field
 * types are first turned into a long by BcdDecoder, optionally after reversing the bytes, and then
 * converted back to bytes so the encoding switch reads them like binary data. Unsigned and signed
 * results are scaled by a power of ten, floats are kept unscaled, and unreadable or sentinel
 * inputs set invalid.
 */
package meter.decode.values;

import meter.base.ByteArrays;
import app.telegram.decode.DataFieldType;
import meter.base.ByteUtil;

import java.math.BigDecimal;
import java.nio.ByteBuffer;

public class NumberValue extends DataValue
{
    // --------------------------------------------------------------------
    // Constructor
    // --------------------------------------------------------------------

    /**
     * Initializes a new instance of the NumberValue class.
     *
     * @param rawBytes      Raw bytes of the value.
     * @param definition    Data definition property value.
     * @param dataFieldType Data field type of the raw bytes.
     */
    public NumberValue(byte[] rawBytes, DataDefinition definition, DataFieldType dataFieldType) throws Exception
    {
        super(definition.unit, definition.name);

        byte[] bytes = rawBytes;

        switch (dataFieldType)
        {
            case Digit2Bcd:
            case Digit4Bcd:
            case Digit6Bcd:
            case Digit8Bcd:
            case Digit12Bcd:

                // Reversal happens only on the BCD path and before BCD decoding; binary inputs are
                // read big-endian as given.
                if (definition.reversed)
                    bytes = ByteArrays.reversed(rawBytes);

                BcdDecoder bcdDecoder = new BcdDecoder(bytes, dataFieldType);
                // A BCD buffer that cannot be decoded ends construction here, so scale stays
                // unset.
                if (bcdDecoder.value == null)
                {
                    markInvalid();
                    return;
                }

                bytes = ByteUtil.toBytes(bcdDecoder.value.longValue());
                break;
            default:
                break;
        }

        // With encoding None, value stays null and text stays unset.
        switch (definition.encoding)
        {
            case UnsignedDecimal:
            {
                long value = decodeUnsigned(bytes);
                // Scale is a power-of-ten exponent: raw 1234 with scale -2 gives 12.34.
                this.value = new BigDecimal(value).scaleByPowerOfTen(definition.scale);
                text = Long.toString(value);
                break;
            }
            case SignedDecimal:
            {
                long value = decodeSigned(bytes);
                this.value = new BigDecimal(value).scaleByPowerOfTen(definition.scale);
                text = Long.toString(value);
                break;
            }
            case FloatingPoint:
            {
                float value = decodeFloat(bytes);
                if (Float.isNaN(value))
                {
                    markInvalid();
                    break;
                }
                // Building from the float's string keeps its short decimal form instead of the
                // exact binary expansion; floatValue holds the float itself.
                this.value = new BigDecimal(Float.toString(value));
                text = null;
                floatValue = value;
                break;
            }
            default:
                break;

        }
        scale = definition.scale;
    }

    /**
     * Unlike the sentinel check in decodeSigned, which only sets the flag, this also replaces
     * value with zero and text with "Invalid".
     */
    private void markInvalid()
    {
        invalid = true;
        value = BigDecimal.valueOf(0);
        text = "Invalid";
    }

    // --------------------------------------------------------------------
    // Methods
    // --------------------------------------------------------------------

    /**
     * Decode signed decimal numbers up to 8 bytes length.
     *
     * @param numberData Raw bytes to decode.
     * @return Decoded number.
     */
    private long decodeSigned(byte[] numberData) throws Exception
    {
        // Each length is read as a big-endian two's-complement number, and the most negative value
        // of that width marks the reading invalid. The flag is overwritten on every call, and
        // lengths 3 and 6 are sign-extended first.
        switch (numberData.length)
        {
            case 1:
                long longValue = numberData[0];
                invalid = longValue == -128;// 0x80
                return longValue;
            case 2:
                longValue = ByteBuffer.wrap(numberData).getShort();
                invalid = longValue == -32768;// 0x8000
                return longValue;
            case 3:
                longValue = ByteBuffer.wrap(padBytes(numberData, 4)).getInt();
                invalid = longValue == -8388608;// 0x800000
                return longValue;
            case 4:
                longValue = ByteBuffer.wrap(numberData).getInt();
                invalid = longValue == -2147483648;// 0x80000000
                return longValue;
            case 6:
                longValue = ByteBuffer.wrap(padBytes(numberData, 8)).getLong();
                invalid = longValue == -140737488355328L;// 0x800000000000
                return longValue;
            case 8:
                longValue = ByteBuffer.wrap(numberData).getLong();
                invalid = longValue == Long.MIN_VALUE;// 0x8000000000000000
                return longValue;
            // Lengths 0, 5, 7 and above 8 are rejected.
            default:
                throw new Exception("numberData must be 1,2,4,6 or 8 bytes");
        }
    }

    /**
     * Decode unsigned decimal numbers up to 8 bytes length.
     *
     * @param numberData Raw bytes to decode.
     * @return Decoded number.
     */
    public static long decodeUnsigned(byte[] numberData) throws Exception
    {
        long value;
        // Bytes are read big-endian and widened without sign; for example {0x01, 0x02} gives 258
        // and {0xFF} gives 255.
        switch (numberData.length)
        {
            case 1:
                return numberData[0] & 0xFF;
            case 2:
                return ByteBuffer.wrap(numberData).getShort() & 0xFFFF;
            case 3:

                // A zero leading byte keeps the 3-byte value non-negative inside the int.
                byte [] tmp =new byte[4];
                System.arraycopy(numberData,0,tmp,1,3);
                return ByteBuffer.wrap(tmp).getInt();
            case 4:
                return ByteBuffer.wrap(numberData).getInt() & 0xFFFFFFFFL;
            case 6:
                // Two zero leading bytes make room for the 6 bytes inside a long.
                byte [] tmp8=new byte[8];
                System.arraycopy(numberData,0, tmp8, 2,6);
                return ByteBuffer.wrap(tmp8).getLong();
            case 8:
                // All 64 bits are used, so values from 2^63 up come back negative.
                value = ByteBuffer.wrap(numberData).getLong();
                return value;
            default:
                throw new Exception("numberData must be 1,2,3,4,6 or 8 bytes");
        }
    }

    /**
     * Decode floating point number.
     *
     * @param numberData Raw bytes to decode.
     * @return Decoded number.
     */
    private static float decodeFloat(byte[] numberData) throws Exception
    {
        // Only 4-byte IEEE 754 single precision is accepted, read big-endian.
        if (numberData.length != 4)
            throw new Exception("numberData must be 4 bytes");

        return ByteBuffer.wrap(numberData).getFloat();
    }

    /**
     * Sign-extend passed byte-array to the specified length.
     *
     * @param numberData Bytes to pad.
     * @param length     Desired length.
     * @return Padded byte-array.
     */
    private byte[] padBytes(byte[] numberData, int length)
    {
        byte[] bytes = new byte[length];

        // pre counts the leading bytes to fill; when the input is longer than length, pre is 0 and
        // only the first length bytes are copied.
        int pre = length - numberData.length;
        if (pre < 0)
        {
            pre = 0;
        }

        System.arraycopy(numberData, 0, bytes, pre, Math.min(numberData.length, length));
        // For example, {0xFF, 0xFE, 0x00} padded to 4 gives {0xFF, 0xFF, 0xFE, 0x00}, which is
        // -512.
        if ((numberData[0] & 0x80) == 0x80) // If high bit is set pad with one bits.
        {
            for (int i = 0; i < pre; i++)
                bytes[i] = (byte) 0xFF;
        }

        return bytes;
    }
}
