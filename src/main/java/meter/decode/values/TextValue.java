package meter.decode.values;

import java.io.UnsupportedEncodingException;

/**
 * Parsed M-Bus text.
 */
public class TextValue extends DataValue
{
    // -------------------------------------------------
    // Fields
    // ------------------------------------------------
    /**
     * Gets the text value.
     */
    public String text2;

    // --------------------------------------------------------------------
    // Constructor
    // --------------------------------------------------------------------

    /**
     * Initializes a new instance of the TextValue class.
     *
     * @param rawBytes   Raw bytes of the value.
     * @param definition Data definition property value.
     */
    public TextValue(byte[] rawBytes, DataDefinition definition) throws UnsupportedEncodingException
    {
        super(definition.unit, definition.name);
        // ISO-8859-1 maps each byte to exactly one char, so no byte is lost or rejected.
        String s = new String(rawBytes, "ISO-8859-1");
        text2 = s;

        // trim strips leading and trailing characters up to and including space, NUL padding among
        // them. The inherited text field stays null.
        text2 = s.trim();
    }
}
