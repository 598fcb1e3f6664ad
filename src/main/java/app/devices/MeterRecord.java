package app.devices;

import java.math.BigDecimal;

/**
 * A plain mutable holder. BigDecimal keeps the decimal digits of the volume exactly.
 */
public class MeterRecord {
    public String serialNumber;
    public String name;
    public BigDecimal volume;
    public String unit;
    public int status;
}
