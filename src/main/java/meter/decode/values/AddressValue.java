package meter.decode.values;

import java.math.BigDecimal;
import meter.base.ByteArrays;
import app.telegram.decode.ManufacturerCode;
import app.telegram.decode.MeterUtils;

/**
 * Parsed M-Bus meter address.
 */
public class AddressValue extends DataValue
{
    /**
     * The decoded manufacturer code, serial number, M-Bus version and medium name.
     */
    public String manufacturer;
    public long serialNumber;
    public byte mBusVersion;
    public String medium;

    // --------------------------------------------------------------------
    // Constructor
    // --------------------------------------------------------------------

    /**
     * Initializes a new instance of the AddressValue class.
     *
     * @param rawBytes   Raw bytes of the value.
     * @param definition Data definition property value.
     */
    public AddressValue(byte[] rawBytes, DataDefinition definition) throws Exception
    {
        super(definition.unit, definition.name);
        // Requires exactly 8 bytes and a non-null definition, checked before any index is read.
        validate(rawBytes, definition);

        // With a header, the serial starts at byte 0 and the manufacturer at byte 4. Without one,
        // the manufacturer comes first at byte 0 and the serial starts at byte 2.
        int manufacturerOffset = definition.hasHeader ? 4 : 0;
        int baseOffset = definition.hasHeader ? 0 : 2;

        manufacturer = ManufacturerCode.decodeManufacturer(ByteArrays.copyRange(rawBytes, manufacturerOffset, 2));
        serialNumber = MeterUtils.readBcdValue(rawBytes, baseOffset);
        // Bytes 6 and 7 are read at fixed positions whatever hasHeader is.
        mBusVersion = rawBytes[6];
        medium = MeterUtils.mediumName(rawBytes[7]);

        // The serial number is the value of the address.
        value = new BigDecimal(serialNumber);
        text = Long.toString(serialNumber);
    }

    // --------------------------------------------------------------------
    // Methods
    // --------------------------------------------------------------------
    private static void validate(byte[] rawBytes, DataDefinition definition) throws Exception
    {
        if (rawBytes == null)
            throw new Exception("'data' cannot be null.");

        if (rawBytes.length != 8)
            throw new Exception("Length of 'data' must be 8.");

        if (definition == null)
            throw new Exception("'definition' cannot be null.");
    }
}
