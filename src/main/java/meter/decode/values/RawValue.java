package meter.decode.values;

/**
 * Raw catch all data value.
 */
public class RawValue extends DataValue
{
    // --------------------------------------------------------------------
    // Properties
    // --------------------------------------------------------------------
    public byte[] rawBytes;

    // --------------------------------------------------------------------
    // Constructor
    // --------------------------------------------------------------------

    /**
     * Initializes a new instance of the RawValue class.
     *
     * @param rawBytes   Raw bytes of the value.
     * @param definition Data definition property value.
     */
    public RawValue(byte[] rawBytes, DataDefinition definition)
    {
        super(definition.unit, definition.name);
        // Holds the caller's array itself, not a copy.
        this.rawBytes = rawBytes;


    }
}
