package meter.decode.values;

import java.math.BigDecimal;

/**
 * Base class for all parsed M-Bus data values.
 */
public abstract class DataValue
{
    /**
     * Gets the unit. *
     */
    public Unit unit;
    /**
     * Gets the label. *
     */
    public String label;
    // -------------------------------------------------
    // Fields
    // -------------------------------------------------
    /**
     * Gets the value. *
     */
    public BigDecimal value;
    /**
     * Gets the scale. *
     */
    public int scale;
    /**
     * Not assigned anywhere in this class or its constructor.
     */
    public String valueText = null;
    /**
     * Gets or sets the textual representation of the value. *
     */
    public String text = null;
    /**
     * Gets or sets the description. *
     */
    public String description = null;
    /**
     * Gets or sets floating point presentation of value. *
     */
    public Float floatValue = null;
    /**
     * Gets or sets if value is invalid. *
     */
    public boolean invalid;

    // --------------------------------------------------------------------
    // Constructor
    // --------------------------------------------------------------------

    /**
     * Initializes a new instance of the DataValue class.
     *
     * @param unit  Unit property value.
     * @param label Label property value.
     */
    public DataValue(Unit unit, String label)
    {
        // description starts equal to label. scale stays 0, invalid stays false, and value stays
        // null until a subclass assigns them.
        this.unit = unit;
        this.label = label;
        this.description = label;
    }

}
