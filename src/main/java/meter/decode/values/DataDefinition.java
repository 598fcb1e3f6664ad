package meter.decode.values;

import java.util.List;

/**
 * Definition of a data value’s decoding.
 */
public class DataDefinition
{
    // -------------------------------------------------
    // Fields
    // ------------------------------------------------
    public Unit unit;
    public String name;
    public ValueKind valueKind;
    public int scale;
    public NumberEncoding encoding;
    public boolean reversed;
    /**
     * Set by neither constructor, so it defaults to false. AddressValue uses it to choose its byte
     * offsets.
     */
    public boolean hasHeader;
    public List<MaskEntry> masks;

    // --------------------------------------------------------------------
    // Constructor
    // --------------------------------------------------------------------

    /**
     * Initializes a new instance of the DataDefinition class.
     */
    public DataDefinition()
    {
        // Only valueKind is set here. unit, name, encoding and masks stay null. NumberValue throws
        // on a null encoding, and BitFieldValue throws on a null masks list.
        valueKind = ValueKind.Raw;
    }

    /**
     * Initializes a new instance of the DataDefinition class.
     *
     * @param unit     Unit property value.
     * @param name     Label property value.
     * @param kind     ValueKind property value.
     * @param encoding NumberEncoding property value.
     * @param scale    Scale property value.
     * @param reversed Reversed property value.
     */
    public DataDefinition(Unit unit,
                          String name,
                          ValueKind kind,
                          NumberEncoding encoding,
                          int scale,
                          boolean reversed)
    {
        this.unit = unit;
        this.name = name;
        valueKind = kind;
        this.scale = scale;
        this.encoding = encoding;
        // hasHeader and masks are left at their defaults.
        this.reversed = reversed;
    }

    // --------------------------------------------------------------------
    // ValueKind
    // --------------------------------------------------------------------

    /**
     * Kind of value.
     */
    public enum ValueKind
    {
        /**
         * Catch-all kind, and the default of the no-argument constructor.
         */
        Raw,

        Number,

        Text,

        BitField,

        Date,

        Address,
    }
}
