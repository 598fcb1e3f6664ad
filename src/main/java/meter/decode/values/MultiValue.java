/*
 * Groups several decoded values under one unit and label taken from the definition.
 */
package meter.decode.values;

import java.util.List;

/**
 * Multiple data value.
 */
public class MultiValue extends DataValue
{
    // --------------------------------------------------------------------
    // Constructor
    // --------------------------------------------------------------------
    public MultiValue(List<DataValue> values, DataDefinition dataDefinition)
    {

        // With no definition, the unit falls back to Unknown and the label to an empty string; the
        // list is stored as passed, not copied.
        super(dataDefinition==null ? Unit.Unknown : dataDefinition.unit, dataDefinition==null ? "" : dataDefinition.name);
        this.values= values;

    }

    // --------------------------------------------------------------------
    // Properties
    // --------------------------------------------------------------------

    /**
     * Gets the values.
     */
    public List<DataValue> values;
}
