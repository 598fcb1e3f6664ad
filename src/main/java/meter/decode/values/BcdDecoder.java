package meter.decode.values;

import meter.base.ByteStringDecoder;
import app.telegram.decode.BcdValue;
import app.telegram.decode.DataFieldType;
import app.telegram.decode.FrameReader;
import app.errors.DataException;
import app.errors.DeviceException;

import java.math.BigDecimal;

/**
 * Turns a BCD buffer into a BigDecimal through BcdValue, using the digit count implied by the data
 * field type.
 */
class BcdDecoder
{
    // -------------------------------------------------
    // Fields
    // -------------------------------------------------
    public final BigDecimal value;

    // --------------------------------------------------------------------
    // Constructor
    // --------------------------------------------------------------------

    /**
     * Decodes a BCD coded buffer. The value is null if the buffer could not be decoded.
     *
     * @param buffer        Buffer that contains the BCD value.
     * @param dataFieldType Data field type of the buffer.
     */
    public BcdDecoder(byte[] buffer, DataFieldType dataFieldType) throws DeviceException, DataException
    {
        ByteStringDecoder.check(buffer);

        BcdValue decoder = new BcdValue(dataFieldType);
        decoder.configure(new FrameReader(buffer));
        // A null result means the buffer could not be decoded, so value stays null and NumberValue
        // marks itself invalid.
        Long theValue = decoder.getValue();

        // valueOf keeps the whole long exactly, with scale 0.
        if (theValue != null)
            this.value = BigDecimal.valueOf(theValue);
        else
            value = null;

    }

}
