package app.devices;

import java.math.BigDecimal;

/**
 * A plain mutable holder. BigDecimal keeps the decimal digits of the value exactly.
 */
public class MeterRecord {
    public String obisCode;
    public String unit;
    public BigDecimal value;
    public String rawValue;
    public int scale;
}
