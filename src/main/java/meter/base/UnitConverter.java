/*
 * Converts BigDecimal meter readings between units of one physical quantity, and rescales decoded
 * DataRecord values into prefixed units. Each convert method first maps the input onto a base unit
 * (Wh, l/h, g, W, bar, K or l) and then maps that base onto the target, so any supported pair
 * needs two lookups rather than a table of pairs. Unit names are matched case-insensitively
 * everywhere except in the early exact-equality shortcut. normalizeUnit is the entry point for
 * records and changes the record's value and label in place through applyPrefix.
 */
package meter.base;

import java.math.BigDecimal;
import java.math.RoundingMode;
import meter.decode.values.DataRecord;

public final class UnitConverter {

    /**
     * Multiplications into the base are exact, but divisions into it round to 6 decimals, and a
     * kWh target rounds to 3. For example, 7200 J becomes 2.000000 Wh and then 0.002 kWh, while 2
     * kWh becomes 2000 Wh and then 7.200000 MJ.
     */
    public static BigDecimal convertEnergy(BigDecimal value, String fromUnit, String toUnit) {
        BigDecimal base = value;
        // An exact, case-sensitive match returns the input untouched, keeping its original scale.
        // Pairs that differ only in case, such as kwh and kWh, fall through and are converted and
        // rescaled instead. A null fromUnit throws NullPointerException here.
        if (fromUnit.equals(toUnit)) return value;
        // Because matching ignores case, "mwh" selects the MWh branch.
        if ("Wh".equalsIgnoreCase(fromUnit)) {
            base = value;
        } else if ("kWh".equalsIgnoreCase(fromUnit)) {
            base = value.multiply(BigDecimal.valueOf(1000));
        } else if ("MWh".equalsIgnoreCase(fromUnit)) {
            base = value.multiply(BigDecimal.valueOf(1000000));
        } else if ("J".equalsIgnoreCase(fromUnit)) {
            base = value.divide(BigDecimal.valueOf(3600), 6, RoundingMode.HALF_UP);
        } else if ("kJ".equalsIgnoreCase(fromUnit)) {
            base = value.divide(BigDecimal.valueOf(3.6), 6, RoundingMode.HALF_UP);
        } else if ("MJ".equalsIgnoreCase(fromUnit)) {
            base = value.divide(BigDecimal.valueOf(0.0036), 6, RoundingMode.HALF_UP);
        } else if ("GJ".equalsIgnoreCase(fromUnit)) {
            base = value.divide(BigDecimal.valueOf(3.6e-06), 6, RoundingMode.HALF_UP);
        } else if ("Gcal".equalsIgnoreCase(fromUnit)) {
            base = value.divide(BigDecimal.valueOf(8.604206500956e-07), 6, RoundingMode.HALF_UP);
        } else {
            throw new IllegalArgumentException("Source unitType is not supported");
        }

        // A Wh target returns the base as is, so its scale is whatever the source branch produced:
        // 6 for J through Gcal, and the input's own scale for Wh, kWh and MWh.
        if ("Wh".equalsIgnoreCase(toUnit)) {
            return base;
        } else if ("kWh".equalsIgnoreCase(toUnit)) {
            // This is the only target in this method rounded to 3 decimals; every other divided or
            // multiplied target uses 6.
            return base.divide(BigDecimal.valueOf(1000), 3, RoundingMode.HALF_UP);
        } else if ("MWh".equalsIgnoreCase(toUnit)) {
            return base.divide(BigDecimal.valueOf(1_000_000), 6, RoundingMode.HALF_UP);
        } else if ("J".equalsIgnoreCase(toUnit)) {
            return base.multiply(BigDecimal.valueOf(3600)).setScale(6, RoundingMode.HALF_UP);
        } else if ("kJ".equalsIgnoreCase(toUnit)) {
            return base.multiply(BigDecimal.valueOf(3.6)).setScale(6, RoundingMode.HALF_UP);
        } else if ("MJ".equalsIgnoreCase(toUnit)) {
            return base.multiply(BigDecimal.valueOf(0.0036)).setScale(6, RoundingMode.HALF_UP);
        } else if ("GJ".equalsIgnoreCase(toUnit)) {
            return base.multiply(BigDecimal.valueOf(3.6e-06)).setScale(6, RoundingMode.HALF_UP);
        } else if ("Gcal".equalsIgnoreCase(toUnit)) {
            return base.multiply(BigDecimal.valueOf(8.604206500956e-07)).setScale(6, RoundingMode.HALF_UP);
        } else {
            throw new IllegalArgumentException("Target unitType is not supported");
        }
    }

    /**
     * The base unit is l/h. For example, 10 USgal/min gives 2271.2470704, rounded to 2271.247070
     * l/h. Gallon sources are rounded before the target step, so a conversion back divides that
     * rounded base.
     */
    public static BigDecimal convertFlow(BigDecimal value, String fromUnit, String toUnit) {
        BigDecimal base;
        if (fromUnit.equals(toUnit)) return value;
        if ("l/h".equalsIgnoreCase(fromUnit)) {
            base = value;
        } else if ("m3/h".equalsIgnoreCase(fromUnit)) {
            base = value.multiply(BigDecimal.valueOf(1000));
        } else if ("USgal/min".equalsIgnoreCase(fromUnit)) {
            base = value.multiply(BigDecimal.valueOf(227.12470704)).setScale(6, RoundingMode.HALF_UP);
        } else if ("ImpGal/min".equalsIgnoreCase(fromUnit)) {
            base = value.multiply(BigDecimal.valueOf(272.7654)).setScale(6, RoundingMode.HALF_UP);
        } else {
            throw new IllegalArgumentException("Source unitType is not supported");
        }

        if ("l/h".equalsIgnoreCase(toUnit)) {
            return base;
        } else if ("m3/h".equalsIgnoreCase(toUnit)) {
            return base.divide(BigDecimal.valueOf(1000), 6, RoundingMode.HALF_UP);
        } else if ("USgal/min".equalsIgnoreCase(toUnit)) {
            return base.divide(BigDecimal.valueOf(227.12470704), 6, RoundingMode.HALF_UP);
        } else if ("ImpGal/min".equalsIgnoreCase(toUnit)) {
            return base.divide(BigDecimal.valueOf(272.7654), 6, RoundingMode.HALF_UP);
        } else {
            throw new IllegalArgumentException("Target unitType is not supported");
        }
    }

    /**
     * The base unit is grams. For example, 2.5 ton becomes 2500000.0 g and then 2500.000000 kg; a
     * g target keeps the unrounded base.
     */
    public static BigDecimal convertMass(BigDecimal value, String fromUnit, String toUnit) {
        if (fromUnit.equals(toUnit)) return value;
        BigDecimal base;
        if ("g".equalsIgnoreCase(fromUnit)) {
            base = value;
        } else if ("kg".equalsIgnoreCase(fromUnit)) {
            base = value.multiply(BigDecimal.valueOf(1000));
        } else if ("ton".equalsIgnoreCase(fromUnit)) {
            base = value.multiply(BigDecimal.valueOf(1_000_000));
        } else {
            throw new IllegalArgumentException("Source unitType is not supported");
        }

        if ("g".equalsIgnoreCase(toUnit)) {
            return base;
        } else if ("kg".equalsIgnoreCase(toUnit)) {
            return base.divide(BigDecimal.valueOf(1000), 6, RoundingMode.HALF_UP);
        } else if ("ton".equalsIgnoreCase(toUnit)) {
            return base.divide(BigDecimal.valueOf(1_000_000), 6, RoundingMode.HALF_UP);
        } else {
            throw new IllegalArgumentException("Target unitType is not supported");
        }

    }

    /**
     * The base unit is watts. For example, 1500 kW becomes 1500000 W and then 1.500000 MW. A W
     * target is not rescaled.
     */
    public static BigDecimal convertPower(BigDecimal value, String fromUnit, String toUnit) {
        BigDecimal base;
        if (fromUnit.equals(toUnit)) return value;
        if ("W".equalsIgnoreCase(fromUnit)) {
            base = value;
        } else if ("kW".equalsIgnoreCase(fromUnit)) {
            base = value.multiply(BigDecimal.valueOf(1000));
        } else if ("MW".equalsIgnoreCase(fromUnit)) {
            base = value.multiply(BigDecimal.valueOf(1000000));
        } else if ("GW".equalsIgnoreCase(fromUnit)) {
            base = value.multiply(BigDecimal.valueOf(1000000000));
        } else {
            throw new IllegalArgumentException("Source unitType is not supported");
        }

        if ("W".equalsIgnoreCase(toUnit)) {
            return base;
        } else if ("kW".equalsIgnoreCase(toUnit)) {
            return base.divide(BigDecimal.valueOf(1000), 6, RoundingMode.HALF_UP);
        } else if ("MW".equalsIgnoreCase(toUnit)) {
            return base.divide(BigDecimal.valueOf(1_000_000), 6, RoundingMode.HALF_UP);
        } else if ("GW".equalsIgnoreCase(toUnit)) {
            return base.divide(BigDecimal.valueOf(1_000_000_000), 6, RoundingMode.HALF_UP);
        } else {
            throw new IllegalArgumentException("Target unitType is not supported");
        }
    }

    /**
     * The base unit is bar. Sources are divided into bar and rounded to 6 decimals before the
     * target multiplication. For example, 250 kPa becomes 2.500000 bar, and times 14.5037738 gives
     * 36.2594345, which rounds half-up to 36.259435 psi.
     */
    public static BigDecimal convertPressure(BigDecimal value, String fromUnit, String toUnit) {
        if (fromUnit.equals(toUnit)) return value;
        BigDecimal base;
        if ("bar".equalsIgnoreCase(fromUnit)) {
            base = value;
        } else if ("kPa".equalsIgnoreCase(fromUnit)) {
            base = value.divide(BigDecimal.valueOf(100), 6, RoundingMode.HALF_UP);
        } else if ("hPa".equalsIgnoreCase(fromUnit)) {
            base = value.divide(BigDecimal.valueOf(1000), 6, RoundingMode.HALF_UP);
        } else if ("psi".equalsIgnoreCase(fromUnit)) {
            base = value.divide(BigDecimal.valueOf(14.5037738), 6, RoundingMode.HALF_UP);
        } else {
            throw new IllegalArgumentException("Source unitType is not supported");
        }

        if ("bar".equalsIgnoreCase(toUnit)) {
            return base;
        } else if ("kPa".equalsIgnoreCase(toUnit)) {
            return base.multiply(BigDecimal.valueOf(100)).setScale(6, RoundingMode.HALF_UP);
        } else if ("hPa".equalsIgnoreCase(toUnit)) {
            return base.multiply(BigDecimal.valueOf(1000)).setScale(6, RoundingMode.HALF_UP);
        } else if ("psi".equalsIgnoreCase(toUnit)) {
            return base.multiply(BigDecimal.valueOf(14.5037738)).setScale(6, RoundingMode.HALF_UP);
        } else {
            throw new IllegalArgumentException("Target unitType is not supported");
        }
    }

    /**
     * The base unit is kelvin, reached by adding offsets rather than factors. Only the F source is
     * rounded, to 2 decimals. The C and F targets are never rescaled, so their scale follows the
     * operands. For example, 212 F becomes 373.15 K and then 100.00 C.
     */
    public static BigDecimal convertTemperature(BigDecimal value, String fromUnit, String toUnit) {
        if (fromUnit.equals(toUnit)) return value;
        BigDecimal base;
        if ("K".equalsIgnoreCase(fromUnit)) {
            base = value;
        } else if ("C".equalsIgnoreCase(fromUnit)) {
            base = value.add(BigDecimal.valueOf(273.15));
        } else if ("F".equalsIgnoreCase(fromUnit)) {
            // The value is divided before the offset is added, so rounding happens on the
            // Celsius-sized value. For example, 100 F gives 68 / 1.8 = 37.777…, which rounds to
            // 37.78 and becomes 310.93 K.
            base = value.subtract(BigDecimal.valueOf(32)).divide(BigDecimal.valueOf(1.8), 2, RoundingMode.HALF_UP).add(BigDecimal.valueOf(273.15));
        } else {
            throw new IllegalArgumentException("Source unitType is not supported");
        }

        if ("K".equalsIgnoreCase(toUnit)) {
            return base;
        } else if ("C".equalsIgnoreCase(toUnit)) {
            return base.subtract(BigDecimal.valueOf(273.15));
        } else if ("F".equalsIgnoreCase(toUnit)) {
            // Computes (K − 273.15) × 1.8 + 32. For example, 310.93 K gives 37.78 × 1.8 = 68.004
            // and then 100.004 F, so a value sent from F to K and back drifts by the source
            // rounding.
            return (base.subtract(BigDecimal.valueOf(273.15)).multiply(BigDecimal.valueOf(1.8)).add(BigDecimal.valueOf(32)));
        } else {
            throw new IllegalArgumentException("Target unitType is not supported");
        }
    }

    /**
     * The base unit is litres. For example, 1 ft3 gives 28.316846592, rounded to 28.316847 l, and
     * then dividing by 1000 rounds to 0.028317 m3.
     */
    public static BigDecimal convertVolume(BigDecimal value, String fromUnit, String toUnit) {
        BigDecimal base;
        if (fromUnit.equals(toUnit)) return value;
        if ("l".equalsIgnoreCase(fromUnit)) {
            base = value;
        } else if ("m3".equalsIgnoreCase(fromUnit)) {
            base = value.multiply(BigDecimal.valueOf(1000));
        } else if ("USgal".equalsIgnoreCase(fromUnit)) {
            base = value.multiply(BigDecimal.valueOf(3.785411784)).setScale(6, RoundingMode.HALF_UP);
        } else if ("ImpGal".equalsIgnoreCase(fromUnit)) {
            base = value.multiply(BigDecimal.valueOf(4.54609)).setScale(6, RoundingMode.HALF_UP);
        } else if ("ft3".equalsIgnoreCase(fromUnit)) {
            base = value.multiply(BigDecimal.valueOf(28.316846592)).setScale(6, RoundingMode.HALF_UP);
        } else {
            throw new IllegalArgumentException("Source unitType is not supported");
        }

        if ("l".equalsIgnoreCase(toUnit)) {
            return base;
        } else if ("m3".equalsIgnoreCase(toUnit)) {
            return base.divide(BigDecimal.valueOf(1000), 6, RoundingMode.HALF_UP);
        } else if ("USgal".equalsIgnoreCase(toUnit)) {
            return base.divide(BigDecimal.valueOf(3.785411784), 6, RoundingMode.HALF_UP);
        } else if ("ImpGal".equalsIgnoreCase(toUnit)) {
            return base.divide(BigDecimal.valueOf(4.54609), 6, RoundingMode.HALF_UP);
        } else if ("ft3".equalsIgnoreCase(toUnit)) {
            return base.divide(BigDecimal.valueOf(28.316846592), 6, RoundingMode.HALF_UP);
        } else {
            throw new IllegalArgumentException("Target unitType is not supported");
        }
    }

    /**
     * Only the four exact, case-sensitive labels Wh, W, J and cal are rescaled. Any other label,
     * including already-prefixed ones such as kWh, is left alone, so a second call on a prefixed
     * record does nothing. A null value or null label is a no-op. Labels produced here such as
     * kWh, MWh, GJ, Gcal, kW, MW and GW match units that convertEnergy or convertPower accept.
     */
    public static void normalizeUnit(DataRecord dataRecord) {
        if (dataRecord.value != null && dataRecord.value.label != null) {
            switch (dataRecord.value.label) {
                case "Wh":
                case "W":
                case "J":
                case "cal":
                    applyPrefix(dataRecord);
                default:
                    break;
            }
        }
    }

    /**
     * Picks a prefix from the record's scale field, divides value by the matching power of ten and
     * prepends the prefix letter to label. The divisions pass no MathContext and stay exact
     * because every divisor is a power of ten. For labels other than J, a scale of 0 or less, or
     * of 10 or more, leaves the record unchanged.
     */
    private static void applyPrefix(DataRecord dataRecord) {
        if (dataRecord.value == null) return;
        // J is checked before scale: it always becomes GJ divided by 10^9, whatever its scale. It
        // then still reaches the scale-7 rounding at the end; for example, 5000000000 J becomes 5
        // GJ.
        if (dataRecord.value.label.equals("J")) {
            dataRecord.value.value = dataRecord.value.value.divide(BigDecimal.valueOf(1_000_000_000d));
            dataRecord.value.label = String.format("G%s", dataRecord.value.label);
        } else if (dataRecord.value.scale >= 7 && dataRecord.value.scale <= 9) {
            dataRecord.value.value = dataRecord.value.value.divide(BigDecimal.valueOf(1_000_000_000d));
            dataRecord.value.label = String.format("G%s", dataRecord.value.label);
        } else if (dataRecord.value.scale >= 1 && dataRecord.value.scale <= 2) {
            dataRecord.value.value = dataRecord.value.value.divide(BigDecimal.valueOf(1_000d));
            dataRecord.value.label = String.format("k%s", dataRecord.value.label);
            return;
        } else if (dataRecord.value.scale == 3) {
            dataRecord.value.value = dataRecord.value.value.divide(BigDecimal.valueOf(1_000d));
            dataRecord.value.label = String.format("k%s", dataRecord.value.label);
            return;
        } else if (dataRecord.value.scale >= 4 && dataRecord.value.scale <= 6) {
            dataRecord.value.value = dataRecord.value.value.divide(BigDecimal.valueOf(1_000_000d));
            dataRecord.value.label = String.format("M%s", dataRecord.value.label);
            if (dataRecord.value.scale == 4) {
                // Округляем до двух знаков после запятой
                dataRecord.value.value = dataRecord.value.value.setScale(2, BigDecimal.ROUND_HALF_UP);
            }
        }

        // This is reached after the J, 7–9 and 4–6 branches, and when no branch matched. Only
        // scale 7 rounds here, which covers both the G branch and a J record whose scale is 7.
        if (dataRecord.value.scale == 7) {
            // Округляем до двух знаков после запятой
            dataRecord.value.value = dataRecord.value.value.setScale(2, BigDecimal.ROUND_HALF_UP);
        }
    }
}
