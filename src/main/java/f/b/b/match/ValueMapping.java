/*
 * Immutable pair of a meter category and the value a ConditionalValueMatcher picks for it.
 */
package f.b.b.match;

import app.telegram.decode.MeterCategory;

public class ValueMapping {
    public final MeterCategory type;
    public final String value;

    public ValueMapping(MeterCategory type, String value) {
        this.type = type;
        this.value = value;
    }
}
