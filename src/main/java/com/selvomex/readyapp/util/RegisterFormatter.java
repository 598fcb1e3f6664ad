/*
 * Turns meter register readings into display text and ordered lists for the screens. Each
 * register's OBIS code drives two separate lookups. createDescriptor picks a label, a kind
 * (Actual, Pressure or Target) and a sort position. classify picks a value category, which selects
 * the unit converter and the decimal count that formatByCategory uses. SortedRegisters joins them
 * by building a descriptor and a FormattedRegister for each stored RegisterValue, splitting the
 * results into current and target lists, and sorting each list by sortOrder. Labels come from
 * Android resources through App.getInstance(), and unit preferences come from the UnitPreferences
 * argument.
 */
package com.selvomex.readyapp.util;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.dao.ForeignCollection;
import com.selvomex.readyapp.App;
import com.selvomex.readyapp.AppConfig;
import com.selvomex.readyapp.R;
import com.selvomex.readyapp.db.UnitPreferences;
import com.selvomex.readyapp.db.model.MeterOrderStatus;
import com.selvomex.readyapp.db.model.RegisterValue;
import com.selvomex.readyapp.orderexecution.OrderMeter;
import app.devices.MeterRecord;
import app.meter.alarm.InfoCode;
import app.meter.identity.ValueFormatter;
import app.telegram.decode.DeviceType;
import f.b.b.match.ObisCodes;
import lib.app.meter.valve.ValveState;
import kmp.message.KmpRegister;
import kmp.message.RegisterId;
import meter.base.UnitConverter;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * Holds only static helpers and nested types, with no state of its own. Results depend on the
 * arguments, the default locale used by the number formatters, and the app's string resources.
 */
public final class RegisterFormatter {
    /**
     * Immutable description of how one register is labelled, grouped and ordered, and it can be
     * passed between Android components as a Parcelable. compareTo and equals both look only at
     * code, while display order comes from sortOrder through the comparator in SortedRegisters. So
     * sorting descriptors directly gives a different order from the one shown on screen.
     */
    public static class RegisterDescriptor implements Comparable<RegisterDescriptor>, Parcelable {
        /**
         * Decides which list SortedRegisters puts a register in. Actual and Pressure go to
         * currentValues and Target goes to targetValues, and Pressure also sets hasPressure.
         * Constant names are written to parcels as text, so renaming one makes valueOf fail on a
         * parcel written under the old name.
         */
        public enum RegisterKind {
            Actual,
            Pressure,
            Target
        }

        /**
         * Fixed per code by createDescriptor; no code can change it after construction.
         */
        public final RegisterKind kind;
        /**
         * Localized text resolved from resources when the descriptor is built, so it keeps the
         * language that was active at that moment.
         */
        public final String label;
        /**
         * The OBIS code string. It is the only field that equals and compareTo use, and
         * FormattedRegister also passes it to formatValue to choose the category.
         */
        public final String code;
        /**
         * Unit as stored with the register. It is the source unit for unitSymbol and for the
         * UnitConverter calls, not the user's preferred unit.
         */
        public final String unit;
        /**
         * Display position within the descriptor's own list. Actual and Target entries reuse the
         * same numbers (both use 0, 10 and 51, for example), which causes no clash because the two
         * lists are sorted separately.
         */
        public final int sortOrder;
        /**
         * Origin scale that SortedRegisters copies from the stored register; it is kept through
         * parcelling alongside the other fields.
         */
        public final int scale;

        /**
         * The id parameter becomes code, and the parameter order puts sortOrder before unit, which
         * differs from the field order. Swapping those two arguments at a call site would not
         * compile only because their types differ.
         */
        public RegisterDescriptor(RegisterKind kind, String label, String id, int sortOrder, String unit, int scale) {
            this.kind = kind;
            this.label = label;
            this.code = id;
            this.sortOrder = sortOrder;
            this.unit = unit;
            this.scale = scale;
        }

        /**
         * Returns 0 because the parcel carries only strings and ints, with no file descriptors.
         */
        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Writes kind name, label and code as one three-element string array, then sortOrder, unit
         * and scale. The Parcel constructor below reads in exactly this order, so a change here
         * must be mirrored there or fields will be read into the wrong slots.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // For an enum that does not override toString, toString returns the constant's name,
            // which RegisterKind.valueOf turns back into the constant when reading.
            dest.writeStringArray(new String[]{kind.toString(), label, code});
            dest.writeInt(sortOrder);
            dest.writeString(unit);
            dest.writeInt(scale);
        }

        /**
         * Orders by the code string character by character, so "10" sorts before "9". A null
         * argument is treated as smaller, so the method returns 1 instead of throwing.
         */
        @Override
        public int compareTo(RegisterDescriptor another) {
            if (another == null)
                return 1;

            return code.compareTo(another.code);
        }

        /**
         * Two descriptors are equal whenever their codes match, even if kind, label, unit,
         * sortOrder or scale differ. Any list lookup such as contains or indexOf therefore matches
         * on code alone.
         */
        @Override
        public boolean equals(Object o) {
            if (o == null || !(o instanceof RegisterDescriptor))
                return false;

            return code.equals(((RegisterDescriptor)o).code);
        }

        /**
         * Android looks up this public static field by name to rebuild descriptors from a parcel;
         * createFromParcel hands the work to the Parcel constructor.
         */
        public static final Creator CREATOR = new Creator() {
            public RegisterDescriptor createFromParcel(Parcel in) {
                return new RegisterDescriptor(in);
            }

            // Used by the platform when it unparcels arrays of descriptors; it only allocates the
            // array.
            public RegisterDescriptor[] newArray(int size) {
                return new RegisterDescriptor[size];
            }
        };
        /**
         * Rebuilds a descriptor by reading fields in the order writeToParcel wrote them: the
         * string array first, then sortOrder, unit and scale.
         */
        public RegisterDescriptor(Parcel in) {
            // readStringArray fills a caller-supplied array, and its length must match the count
            // that was written, so this size has to stay at the three strings writeToParcel puts
            // in its array.
            String[] labels = new String[3];
            in.readStringArray(labels);
            // valueOf throws IllegalArgumentException if the stored name no longer matches a
            // RegisterKind constant.
            this.kind = RegisterKind.valueOf(labels[0]);
            this.label = labels[1];
            this.code = labels[2];
            this.sortOrder = in.readInt();
            this.unit = in.readString();
            this.scale = in.readInt();
        }
    }

    /**
     * Pairs a descriptor with its raw value and with display text computed once in the
     * constructor. The text does not change if the unit preferences change later, so a new
     * instance is needed to reflect new preferences.
     */
    public static class FormattedRegister {
        /**
         * Never null when built through createFormatted, which returns null instead of creating an
         * instance without a descriptor.
         */
        public final RegisterDescriptor descriptor;
        /**
         * The value as read, in descriptor.unit; only text reflects any conversion to the
         * preferred unit.
         */
        public final BigDecimal value;
        /**
         * Ready-to-show string including the unit symbol, or a date or valve label for those
         * codes.
         */
        public final String text;

        public FormattedRegister(UnitPreferences units, RegisterDescriptor descriptor, BigDecimal value) {
            this.descriptor = descriptor;
            this.value = value;
            // Goes through formatValue, so the text is a plain reading with no earlier value
            // subtracted. The code and unit come from the descriptor, not from separate arguments.
            this.text = formatValue(units, descriptor.code, value, descriptor.unit);
        }
    }

    /**
     * Builds the two lists for a stored order's registers: current readings (Actual and Pressure
     * kinds) and logged target readings, each sorted by ascending sortOrder.
     */
    public static class SortedRegisters {
        /**
         * True when at least one register resolved to the Pressure kind. Pressure registers still
         * sit in currentValues alongside the Actual ones.
         */
        public final boolean hasPressure;
        /**
         * Both lists are created empty at construction, so an empty register collection leaves
         * them empty and hasPressure false.
         */
        public final List<FormattedRegister> currentValues = new ArrayList<FormattedRegister>();
        public final List<FormattedRegister> targetValues = new ArrayList<FormattedRegister>();

        /**
         * A register is dropped from both lists when createDescriptor returns null for it, as it
         * does for info codes, because createFormatted then also returns null.
         */
        public SortedRegisters(UnitPreferences units, ForeignCollection<RegisterValue> registers) {
            // Local flag collected during the loop so that the final field is assigned exactly
            // once, after all registers are seen.
            boolean hasPressure = false;
            for (RegisterValue rv : registers) {
                // The descriptor gets rv.unit rather than the origin unit, and rv.originScale
                // becomes its scale. Formatting then converts from rv.unit to the preferred unit.
                RegisterDescriptor descriptor = createDescriptor(rv.obisCode, rv.unit, rv.originScale);
                FormattedRegister formattedRegister = createFormatted(units, descriptor, rv.value);
                if (formattedRegister != null) {
                    // Dispatches on the kind that createDescriptor chose, not on the value
                    // category, so the list a register lands in is independent of how its value is
                    // formatted.
                    switch (formattedRegister.descriptor.kind) {
                        case Actual:
                            currentValues.add(formattedRegister);
                            break;
                        case Pressure:
                            currentValues.add(formattedRegister);
                            hasPressure = true;
                            break;
                        case Target:
                            targetValues.add(formattedRegister);
                            break;
                    }
                }
            }

            // Assigned after the loop, so the field reflects all registers, not just the first one
            // seen.
            this.hasPressure = hasPressure;
            // Sorting runs once, after all registers are added. Collections.sort is stable, so
            // registers with equal sortOrder keep the foreign collection's iteration order
            // (Energy2 and ActiveEnergyA14 both have 10, for example).
            Collections.sort(currentValues, new PositionComparator());
            Collections.sort(targetValues, new PositionComparator());
        }

        /**
         * Ascending by sortOrder. For orders 30 and 20 it returns 1, so the register with 20 comes
         * first; equal orders return 0 and leave the pair in place.
         */
        private class PositionComparator implements Comparator<FormattedRegister> {
            @Override
            public int compare(FormattedRegister o1, FormattedRegister o2) {
                int position1 = o1.descriptor.sortOrder;
                int position2 = o2.descriptor.sortOrder;
                return (position1 > position2) ? 1 : (position1 == position2) ? 0 : -1;
            }
        }
    }

    //Flow
    public static String formatInverted(BigDecimal value, String unit, String targetUnit, int baseFraction) {
        // Prints exactly baseFraction decimals using the default locale's separators and the
        // formatter's default HALF_EVEN rounding. With baseFraction 3 in an English locale,
        // 12.34567 becomes 12.346 and 1234.5 becomes 1,234.500. With no target unit the value
        // keeps its own unit; otherwise UnitConverter.convertFlow converts it first and the target
        // symbol is appended.
        NumberFormat format = DecimalFormat.getInstance();
        format.setMinimumFractionDigits(baseFraction);
        format.setMaximumFractionDigits(baseFraction);
        // unitSymbol maps null to an empty string, so computing the target symbol before the null
        // check below cannot fail.
        String unitSymbol = unitSymbol(unit);
        String targetUnitSymbol = unitSymbol(targetUnit);

        // A null target means no preference is set. The value is printed unconverted, followed by
        // a single space and the symbol, so an empty unit leaves a trailing space.
        if (targetUnit == null)
            return format.format(value) + " " + unitSymbol;
        else {
            // The converted number goes through the same formatter, so the decimal count applies
            // to the value in the target unit, not to the source value.
            BigDecimal convertedValue = UnitConverter.convertFlow(value, unit, targetUnit);
            return format.format(convertedValue) + " " + targetUnitSymbol;
        }
    }

    //Power
    public static String formatAlternate(BigDecimal value, String unit, String targetUnit, int baseFraction) {
        // Same pattern for power: exactly baseFraction decimals, with conversion through
        // UnitConverter.convertPower only when a target unit is given.
        NumberFormat format = DecimalFormat.getInstance();
        format.setMinimumFractionDigits(baseFraction);
        format.setMaximumFractionDigits(baseFraction);
        String unitSymbol = unitSymbol(unit);
        String targetUnitSymbol = unitSymbol(targetUnit);

        if(targetUnit == null)
            return format.format(value) + " " + unitSymbol;
        else {
            // Converts from the stored unit to the preferred power unit and then labels the result
            // with the preferred unit's symbol.
            BigDecimal convertedValue = UnitConverter.convertPower(value, unit, targetUnit);
            return format.format(convertedValue) + " " + targetUnitSymbol;
        }
    }

    //Mass
    public static String formatRounded(BigDecimal value, String unit, String targetUnit, int baseFraction) {
        // Mass values get exactly baseFraction decimals with the formatter's default HALF_EVEN
        // rounding. UnitConverter.convertMass is used only when targetUnit is non-null.
        NumberFormat format = DecimalFormat.getInstance();
        format.setMinimumFractionDigits(baseFraction);
        format.setMaximumFractionDigits(baseFraction);
        String unitSymbol = unitSymbol(unit);
        String targetUnitSymbol = unitSymbol(targetUnit);

        if(targetUnit == null)
            return format.format(value) + " " + unitSymbol;
        else {
            // The preferred unit's symbol replaces the stored one only in this branch.
            BigDecimal convertedValue = UnitConverter.convertMass(value, unit, targetUnit);
            return format.format(convertedValue) + " " + targetUnitSymbol;
        }
    }

    //Temperature
    public static String formatTemperature(BigDecimal value, String unit, String toUnit, int baseFraction) {
        // When toUnit is set, convertTemperature does the conversion and the result is labelled
        // with toUnit's symbol. unitSymbol turns C and F into the celcius_symbol and
        // fahrenheit_symbol resources.
        NumberFormat format = DecimalFormat.getInstance();
        format.setMinimumFractionDigits(baseFraction);
        format.setMaximumFractionDigits(baseFraction);
        String unitSymbol = unitSymbol(unit);
        String targetUnitSymbol = unitSymbol(toUnit);

        if (toUnit == null)
            return format.format(value) + " " + unitSymbol;
        else {
            // Converting changes which symbol is shown, so the unit printed always matches the
            // number printed.
            BigDecimal convertedValue = UnitConverter.convertTemperature(value, unit, toUnit);
            return format.format(convertedValue) + " " + targetUnitSymbol;
        }
    }

    //Volume
    public static String formatVolume(BigDecimal value, String unit, String toUnit, int baseFraction) {
        // Volume values get exactly baseFraction decimals. unitSymbol takes the m3 and ft3 symbols
        // from string resources and prints other units as given.
        NumberFormat format = DecimalFormat.getInstance();
        format.setMinimumFractionDigits(baseFraction);
        format.setMaximumFractionDigits(baseFraction);
        String unitSymbol = unitSymbol(unit);
        String targetUnitSymbol = unitSymbol(toUnit);

        if (toUnit == null)
            return format.format(value) + " " + unitSymbol;
        else {
            // Converts with UnitConverter.convertVolume and labels the result with toUnit's
            // symbol.
            BigDecimal convertedValue = UnitConverter.convertVolume(value, unit, toUnit);
            return format.format(convertedValue) + " " + targetUnitSymbol;
        }
    }

    //Pressure
    public static String formatFloor(BigDecimal value, String unit, String targetUnit, int baseFraction) {
        // Pressure is truncated toward negative infinity rather than rounded. With baseFraction 2,
        // 2.999 shows as 2.99 and -1.231 as -1.24, so the displayed number is never above the
        // actual one.
        NumberFormat format = DecimalFormat.getInstance();
        // The rounding mode is set once on the shared formatter, so it covers both the unconverted
        // and the converted branch.
        format.setRoundingMode(RoundingMode.FLOOR);
        format.setMinimumFractionDigits(baseFraction);
        format.setMaximumFractionDigits(baseFraction);
        String unitSymbol = unitSymbol(unit);
        String targetUnitSymbol = unitSymbol(targetUnit);

        if (targetUnit == null)
            return format.format(value) + " " + unitSymbol;
        else {
            // Conversion happens before flooring, so truncation applies to the value in the
            // preferred unit.
            BigDecimal convertedValue = UnitConverter.convertPressure(value, unit, targetUnit);
            return format.format(convertedValue) + " " + targetUnitSymbol;
        }
    }

    //Energy
    public static String formatWithSixDecimals(BigDecimal value, String unit, String toUnit, int baseFraction) {
        // Energy uses a range instead of a fixed count: at least baseFraction digits and at most
        // six. With baseFraction 3, 12.5 shows as 12.500, while 1.2345678 shows as 1.234568 after
        // HALF_EVEN rounding.
        NumberFormat format = DecimalFormat.getInstance();
        format.setMinimumFractionDigits(baseFraction);
        int requiredFractionDigits = 6;
        // Only the maximum is fixed at six; the minimum from baseFraction pads short values with
        // trailing zeros.
        format.setMaximumFractionDigits(requiredFractionDigits);
        String unitSymbol = unitSymbol(unit);
        String targetUnitSymbol = unitSymbol(toUnit);

        if (toUnit == null)
            return format.format(value) + " " + unitSymbol;
        else {
            // The six-digit limit applies to the converted number, so a conversion that produces
            // long fractions is still cut to six places.
            BigDecimal convertedValue = UnitConverter.convertEnergy(value, unit, toUnit);
            return format.format(convertedValue) + " " + targetUnitSymbol;
        }
    }

    /**
     * Maps each InfoCode constant to its localized string resource. Unknown and any constant
     * without a case return the unknown_infocode text, so a new InfoCode that has no case shows
     * that generic text rather than failing. A null infoCode throws NullPointerException at the
     * switch.
     */
    public static String alarmLabel(InfoCode infoCode, Context context) {
        // Every case returns directly, so the grouping under the section comments only aids
        // reading and has no effect on behaviour.
        switch (infoCode) {
            //Meter Alarms - Flow
            case BurstInHeatingSystem:
                return context.getResources().getString(R.string.BurstInHeatingSystem);
            case AirInFlowSensor:
                return context.getResources().getString(R.string.AirInFlowSensor);
            case AirInFlowSensor2:
                return context.getResources().getString(R.string.AirInFlowSensor2);
            case FlowSensorOutsideRange0To150:
                return context.getResources().getString(R.string.FlowSensorOutsideRange0To150);
            case FlowSensorOutsideRange0To165:
                return context.getResources().getString(R.string.FlowSensorOutsideRange0To165);
            case UltrasonicInterruption:
                return context.getResources().getString(R.string.UltrasonicInterruption);
            case FlowV1GreaterThanSpecificationLimit:
                return context.getResources().getString(R.string.FlowV1GreaterThanSpecificationLimit);
            case FlowV2GreaterThanSpecificationLimit:
                return context.getResources().getString(R.string.FlowV2GreaterThanSpecificationLimit);
            case FlowCavitation:
                return context.getResources().getString(R.string.FlowCavitation);
            case FlowSensorWeakSignal:
                return context.getResources().getString(R.string.FlowSensorWeakSignal);
            case FlowSensorWrongFlowDirection:
                return context.getResources().getString(R.string.FlowSensorWrongFlowDirection);
            case FlowMeterV1CommunicationError:
                return context.getResources().getString(R.string.FlowMeterV1CommunicationError);
            case FlowMeterV1SignalTooWeak:
                return context.getResources().getString(R.string.FlowMeterV1SignalTooWeak);
            case FlowMeterV1WrongFlowDirection:
                return context.getResources().getString(R.string.FlowMeterV1WrongFlowDirection);
            case FlowMeterV2WrongFlowDirection:
                return context.getResources().getString(R.string.FlowMeterV2WrongFlowDirection);
            case FlowMeterV1WrongPulseFigure:
                return context.getResources().getString(R.string.FlowMeterV1WrongPulseFigure);
            case FlowMeterV2CommunicationError:
                return context.getResources().getString(R.string.FlowMeterV2CommunicationError);
            case FlowMeterV2SignalTooWeak:
                return context.getResources().getString(R.string.FlowMeterV2SignalTooWeak);
            case FlowMeterV2WrongPulseFigure:
                return context.getResources().getString(R.string.FlowMeterV2WrongPulseFigure);
            case FlowAboveQ4:
                return context.getResources().getString(R.string.FlowAboveQ4);
            case Reverse:
                return context.getResources().getString(R.string.Reverse);
            case Burst:
                return context.getResources().getString(R.string.Burst);
            case Leak:
                return context.getResources().getString(R.string.Leak);
            case LeakInWaterSystemOnVaPort:
                return context.getResources().getString(R.string.LeakInWaterSystemOnVaPort);
            case LeakInWaterSystemOnVbPort:
                return context.getResources().getString(R.string.LeakInWaterSystemOnVbPort);
            case LeakInWaterSystemOnVa2Port:
                return context.getResources().getString(R.string.LeakInWaterSystemOnVa2Port);
            case LeakInWaterSystemOnVb2Port:
                return context.getResources().getString(R.string.LeakInWaterSystemOnVb2Port);
            case V1V2LeakOut:
                return context.getResources().getString(R.string.V1V2LeakOut);
            case V1V2LeakIn:
                return context.getResources().getString(R.string.V1V2LeakIn);
            case V1V2BurstOut:
                return context.getResources().getString(R.string.V1V2BurstOut);
            case V1V2BurstIn:
                return context.getResources().getString(R.string.V1V2BurstIn);
            case NoIntegrationPulsesRecievedFor48Hours:
                return context.getResources().getString(R.string.NoIntegrationPulsesRecievedFor48Hours);

            //Meter Alarms - Temperature
            case TemperatureSensorT1OutsideMeasuringRange:
                return context.getResources().getString(R.string.TemperatureSensorT1OutsideMeasuringRange);
            case TemperatureSensorT2OutsideMeasuringRange:
                return context.getResources().getString(R.string.TemperatureSensorT2OutsideMeasuringRange);
            case TemperatureSensorT3OutsideMeasuringRange:
                return context.getResources().getString(R.string.TemperatureSensorT3OutsideMeasuringRange);
            case TemperatureSensorReversedPolarity:
                return context.getResources().getString(R.string.TemperatureSensorReversedPolarity);
            case TemperatureSensorT1AboveRangeOrDisconnected:
                return context.getResources().getString(R.string.TemperatureSensorT1AboveRangeOrDisconnected);
            case TemperatureSensorT1BelowRangeOrShortCircuited:
                return context.getResources().getString(R.string.TemperatureSensorT1BelowRangeOrShortCircuited);
            case TemperatureSensorT2AboveRangeOrDisconnected:
                return context.getResources().getString(R.string.TemperatureSensorT2AboveRangeOrDisconnected);
            case TemperatureSensorT2BelowRangeOrShortCircuited:
                return context.getResources().getString(R.string.TemperatureSensorT2BelowRangeOrShortCircuited);
            case TemperatureSensorT3AboveRangeOrDisconnected:
                return context.getResources().getString(R.string.TemperatureSensorT3AboveRangeOrDisconnected);
            case TemperatureSensorT3BelowRangeOrShortCircuited:
                return context.getResources().getString(R.string.TemperatureSensorT3BelowRangeOrShortCircuited);
            case ReturnSensorOutsideRange0To150:
                return context.getResources().getString(R.string.ReturnSensorOutsideRange0To150);
            case ReturnSensorOutsideRange0To165:
                return context.getResources().getString(R.string.ReturnSensorOutsideRange0To165);
            case TemperatureAmbientLow:
                return context.getResources().getString(R.string.TemperatureAmbientLow);
            case TemperatureAmbientHigh:
                return context.getResources().getString(R.string.TemperatureAmbientHigh);
            case HighAmbientTemperature:
                return context.getResources().getString(R.string.HighAmbientTemperature);
            case LowAmbientTemperature:
                return context.getResources().getString(R.string.LowAmbientTemperature);

            //Meter Alarms - Hardware
            case InternalError:
                return context.getResources().getString(R.string.InternalError);
            case HardwareFailure:
                return context.getResources().getString(R.string.HardwareFailure);
            case ValveError:
                return context.getResources().getString(R.string.ValveError);
            case Tamper:
                return context.getResources().getString(R.string.Tamper);
            case TamperMagnet:
                return context.getResources().getString(R.string.TamperMagnet);
            case LowBattery:
                return context.getResources().getString(R.string.LowBattery);
            case BatteryLow:
                return context.getResources().getString(R.string.BatteryLow);
            case SensorCommunicationError:
                return context.getResources().getString(R.string.SensorCommunicationError);
            case PowerOff:
                return context.getResources().getString(R.string.PowerOff);
            case BatteryReplacement:
                return context.getResources().getString(R.string.BatteryReplacement);
            case BatteryReplacement9YearsAfterReset:
                return context.getResources().getString(R.string.BatteryReplacement9YearsAfterReset);
            case BatteryReplacement12YearsAfterReset:
                return context.getResources().getString(R.string.BatteryReplacement12YearsAfterReset);
            case Dry:
                return context.getResources().getString(R.string.Dry);
            case AlarmHaveBeenActive:
                return context.getResources().getString(R.string.AlarmHaveBeenActive);
            case FaultLogHasBeenReset:
                return context.getResources().getString(R.string.FaultLogHasBeenReset);
            case HardwareKeyHasBeenActivated:
                return context.getResources().getString(R.string.HardwareKeyHasBeenActivated);
            case MeterHasBeenPoweredUp:
                return context.getResources().getString(R.string.MeterHasBeenPoweredUp);
            case AlarmFromExternalUnit:
                return context.getResources().getString(R.string.AlarmFromExternalUnit);
            case ExternalAlarmOnVaPort:
                return context.getResources().getString(R.string.ExternalAlarmOnVaPort);
            case ExternalAlarmOnVbPort:
                return context.getResources().getString(R.string.ExternalAlarmOnVbPort);
            case SupplyVoltageTooLow:
                return context.getResources().getString(R.string.SupplyVoltageTooLow);
            case SupplyVoltageInterrupted:
                return context.getResources().getString(R.string.SupplyVoltageInterrupted);
            case ControllerRestart:
                return context.getResources().getString(R.string.ControllerRestart);
            case MeterHasBeenTamperedWith:
                return context.getResources().getString(R.string.MeterHasBeenTamperedWith);
            case ExcessiveUse:
                return context.getResources().getString(R.string.ExcessiveUse);
            case WireMeterChanged:
                return context.getResources().getString(R.string.WireMeterChanged);
            case WireCommunicationsError:
                return context.getResources().getString(R.string.WireCommunicationError);
            case MtuLowBattery:
                return context.getResources().getString(R.string.MtuLowBattery);

            //Meter Alarms - Pipe
            case PressureSurge:
                return context.getResources().getString(R.string.PressureSurge);
            case PressureDrop:
                return context.getResources().getString(R.string.PressureDrop);
            case PressureTransient:
                return context.getResources().getString(R.string.PressureTransient);
            case LowPressure:
                return context.getResources().getString(R.string.LowPressure);
            case HighPressure:
                return context.getResources().getString(R.string.HighPressure);
            case NoConsumption:
                return context.getResources().getString(R.string.NoConsumption);
            case WaterFlowBelowCutOffFor48Hours:
                return context.getResources().getString(R.string.WaterFlowBelowCutOffFor48Hours);
            case LeakInColdWaterSystem:
                return context.getResources().getString(R.string.LeakInColdWaterSystem);
            case LeakInHeatingSystem:
                return context.getResources().getString(R.string.LeakInHeatingSystem);
            case Leakage:
                return context.getResources().getString(R.string.Leakage);
            case EmptyPipe:
                return context.getResources().getString(R.string.EmptyPipe);
            case LowConductivity:
                return context.getResources().getString(R.string.LowConductivity);

            //Meter Alarms - Range
            case PulseAOverload:
                return context.getResources().getString(R.string.PulseAOverload);
            case PulseBOverload:
                return context.getResources().getString(R.string.PulseBOverload);
            case ConsumptionInterval:
                return context.getResources().getString(R.string.ConsumptionInterval);

            //Meter Alarms - Others
            case CoilCurrentFault:
                return context.getResources().getString(R.string.CoilCurrentFault);
            case InsulationFault:
                return context.getResources().getString(R.string.InsulationFault);
            case PreamplifierOverload:
                return context.getResources().getString(R.string.PreamplifierOverload);
            case DatabaseChecksum:
                return context.getResources().getString(R.string.DatabaseChecksum);
            case AirInFlowMeter:
                return context.getResources().getString(R.string.AirInFlowMeter);
            case FlowOverload:
                return context.getResources().getString(R.string.FlowOverload);
            case LowPowerAlarm:
                return context.getResources().getString(R.string.LowPowerAlarm);
            case ReverseFlow:
                return context.getResources().getString(R.string.ReverseFlow);
            case FlowLimit:
                return context.getResources().getString(R.string.FlowLimit);
            case Totalizer1Or2ChangedOrReset:
                return context.getResources().getString(R.string.Totalizer1Or2ChangedOrReset);
            case TariffSettingChangedOrReset:
                return context.getResources().getString(R.string.TariffSettingChangedOrReset);
            case TariffRegisterChangedOrReset:
                return context.getResources().getString(R.string.TariffRegisterChangedOrReset);
            case DateTimeChanged:
                return context.getResources().getString(R.string.DateTimeChanged);

            //Unknown
            case Unknown:
                return context.getResources().getString(R.string.unknown_infocode);

            default:
                return context.getResources().getString(R.string.unknown_infocode);
        }
    }

    /**
     * Turns a ValveState into its localized label through context.getString. States without a case
     * get the generic unknown string, which is a different resource from the unknown_infocode text
     * used for alarms. formatByCategory calls this with the application instance for the valve
     * status register.
     */
    public static String valveLabel(ValveState valveState, Context context) {
        switch (valveState) {
            case Open:
                return context.getString(R.string.valve_state_open);
            case Closed:
                return context.getString(R.string.valve_state_closed);
            case Opening:
                return context.getString(R.string.valve_state_opening);
            case Closing:
                return context.getString(R.string.valve_state_closing);
            case ClosedWaitingToOpen:
                return context.getString(R.string.valve_state_closed_waiting_to_open);
            case ThrottleOpen:
                return context.getString(R.string.valve_state_throttle_open);
            case ThrottleClose:
                return context.getString(R.string.valve_state_throttle_close);
            case ThrottleOpening:
                return context.getString(R.string.valve_state_throttle_opening);
            case ThrottleClosing:
                return context.getString(R.string.valve_state_throttle_closing);
            case ClosedWaitingToThrottle:
                return context.getString(R.string.valve_state_closed_waiting_to_throttle);
            case AtSetPoint:
                return context.getString(R.string.valve_state_at_set_point);
            case GoingToSetPoint:
                return context.getString(R.string.valve_state_going_to_set_point);
            case Antiscaling:
                return context.getString(R.string.valve_state_antiscaling);
            case Calibrating:
                return context.getString(R.string.valve_state_calibrating);
            case CalibrationIdle:
                return context.getString(R.string.valve_state_calibration_idle);
            default:
                return context.getString(R.string.unknown);
        }
    }

    /**
     * Null-tolerant factory: a null descriptor, such as createDescriptor returns for info codes,
     * yields null instead of a FormattedRegister, and SortedRegisters relies on that to skip the
     * register. The value is passed through unchecked.
     */
    public static FormattedRegister createFormatted(UnitPreferences units, RegisterDescriptor descriptor, BigDecimal value) {
        if (descriptor == null)
            return null;

        // The FormattedRegister constructor formats immediately, so any exception from formatting
        // (a valve value outside byte range, for example) surfaces here.
        return new FormattedRegister(units, descriptor, value);
    }

    /**
     * Builds an unsaved RegisterValue from one KmpRegister read from a meter.
     * ValueFormatter.toRecord decodes the register for the given device type, and the record's
     * fields are copied across. The meter, the register and the date are required, and each
     * missing one raises IllegalArgumentException with its own message. deviceType is not checked
     * here and goes straight to toRecord.
     */
    public static RegisterValue createRegisterValue(OrderMeter orderExecutionRequestMeter, DeviceType deviceType, KmpRegister kmpRegister, Date date) {
        if (orderExecutionRequestMeter == null)
            throw new IllegalArgumentException("Missing orderExecutionRequestMeter");

        if (kmpRegister == null)
            throw new IllegalArgumentException("Missing kmpRegister");

        if (date == null)
            throw new IllegalArgumentException("Missing date");

        RegisterValue value = new RegisterValue();
        // All numeric and unit fields below come from this single decoded record, so they stay
        // consistent with one another.
        MeterRecord record = ValueFormatter.toRecord(kmpRegister, deviceType);
        value.obisCode = record.obisCode;
        value.value = record.value;
        // Both unit fields start with the record's unit. value takes the record's value and
        // originValue takes its raw value, so the two value fields can differ.
        value.originUnit = value.unit = record.unit;
        value.originValue = record.rawValue;
        // The record's scale is stored as originScale, which SortedRegisters later passes into
        // each descriptor.
        value.originScale = record.scale;
        // Stores the read time in the form DateUtils.formatTimestamp produces from the given date.
        value.readTime = DateUtils.formatTimestamp(date);
        // Attaches the value to the meter's status taken from the order meter at the moment of the
        // call.
        value.meterOrderStatus = orderExecutionRequestMeter.getStatus();

        return value;
    }

    // Returns the first register holding an info code
    public static RegisterValue findFirstRegister(MeterOrderStatus meterOrderStatus) {
        // A null status, or a status without a register collection, returns null, the same as a
        // status with no info-code register. Which register counts as first depends on the
        // collection's iteration order.
        if (meterOrderStatus != null && meterOrderStatus.registerValues != null) {
            final Collection<RegisterValue> registerValues = meterOrderStatus.registerValues;
            for (RegisterValue value : registerValues) {
                // ObisCodes.isInfoCode is the same test createDescriptor uses to return null, so
                // the register found here is one that SortedRegisters leaves out.
                if (ObisCodes.isInfoCode(value.obisCode))
                    return value;
            }
        }

        return null;
    }

    /**
     * Display text for a single reading: nothing is subtracted, and the unit preferences decide
     * any conversion.
     */
    public static String formatValue(UnitPreferences units, String obisCode, BigDecimal value, String unit) {
        return formatByCategory(obisCode, value, unit, null, units);
    }

    /**
     * Formats value minus lastValue under the same category rules; 1250.5 and 1200, for example,
     * give 50.5 before conversion and formatting. A null lastValue makes this behave exactly like
     * formatValue.
     */
    public static String formatDifference(UnitPreferences units, String obisCode, BigDecimal value, String unit, BigDecimal lastValue) {
        return formatByCategory(obisCode, value, unit, lastValue, units);
    }

    /**
     * Chooses the output from the category of obisCode. Date codes become a localized date, and
     * the seven measured categories go to their formatter with the preferred unit and a set
     * decimal count. The valve status code becomes a valve label, and every other code is printed
     * with the number's own scale and its unit symbol. units is dereferenced only for the seven
     * measured categories, so Date and other codes work without it.
     */
    private static String formatByCategory(String obisCode, BigDecimal value, String unit, BigDecimal lastValue, UnitPreferences units) {
        // Subtraction comes before classification, so the difference, not the reading, is what
        // gets converted and formatted.
        BigDecimal resultValue = (lastValue == null) ? value : value.subtract(lastValue);

        ValueCategory category = classify(obisCode);
        // The number is read as milliseconds since the epoch by new Date(long), and longValue
        // drops any fraction. Formatting uses the application instance as its context.
        if (ValueCategory.Date == category)
            return DateFormatter.formatDate(App.getInstance(), new Date(resultValue.longValue()));

        // Energy allows three to six decimals. The other categories use a fixed count: 2 for
        // pressure and temperature, and 3 for volume, flow, power and mass.
        if (ValueCategory.Energy == category)
            return formatWithSixDecimals(resultValue, unit, units.energyUnit, 3);

        // Pressure goes through formatFloor, so it is truncated rather than rounded.
        if (ValueCategory.Pressure == category)
            return formatFloor(resultValue, unit, units.pressureUnit, 2);

        if (ValueCategory.Volume == category)
            return formatVolume(resultValue, unit, units.volumeUnit, 3);

        if (ValueCategory.Temperature == category)
            return formatTemperature(resultValue, unit, units.temperatureUnit, 2);

        if (ValueCategory.Flow == category)
            return formatInverted(resultValue, unit, units.flowUnit, 3);

        if (ValueCategory.Power == category)
            return formatAlternate(resultValue, unit, units.powerUnit, 3);

        if (ValueCategory.Mass == category)
            return formatRounded(resultValue, unit, units.massUnit, 3);

        // Valve status belongs to no category, so it reaches this check only after all category
        // tests fail. byteValueExact throws ArithmeticException when the value has a nonzero
        // fraction or lies outside -128..127, so 2 is accepted but 2.5 or 300 is not.
        if (ObisCodes.ActualValveStatus.matches(obisCode)) {
            byte smartValue = resultValue.byteValueExact();
            // ValveState.fromCode decides the state from the byte; valveLabel then supplies the
            // unknown string for any state it has no case for.
            ValveState state = ValveState.fromCode(smartValue);
            return valveLabel(state, App.getInstance());
        }

        // Fallback for every other code. The minimum decimal count comes from value's scale, not
        // resultValue's, so a reading of 12.50 (scale 2) keeps two decimals. A scale larger than
        // the formatter's maximum also raises the maximum, so no stored digits are dropped.
        final NumberFormat format = DecimalFormat.getInstance();
        format.setMinimumFractionDigits(value.scale());
        // No conversion happens on this path; the number is shown in the unit it was stored in.
        return format.format(resultValue) + " " + unitSymbol(unit);
    }

    /**
     * Maps a stored unit string to its display symbol. Null or empty gives an empty string, and a
     * few units get localized symbols from resources; m3/h and m3xC reuse the m3 symbol with a
     * suffix. Any other unit is returned as given.
     */
    private static String unitSymbol(String unit) {
        String unitpart = "";
        // The length check also keeps the switch from seeing null, since switching on a null
        // string throws NullPointerException.
        if (unit != null && unit.length() > 0) {
            switch (unit) {
                case "C": unitpart = App.getInstance().getString(R.string.celcius_symbol); break;
                case "F": unitpart = App.getInstance().getString(R.string.fahrenheit_symbol); break;
                case "m3": unitpart = App.getInstance().getString(R.string.cubic_metre_m3); break;
                case "ft3": unitpart = App.getInstance().getString(R.string.cubic_feet_ft3); break;
                // Only the m3 part is localized; the suffix is appended as literal text.
                case "m3/h": unitpart = App.getInstance().getString(R.string.cubic_metre_m3) + "/h"; break;
                case "m3xC": unitpart = App.getInstance().getString(R.string.cubic_metre_m3) + "xC"; break;
                // Units without a case, "kWh" for example, pass through unchanged, so adding a
                // localized symbol means adding a case here.
                default: unitpart = unit;
            }
        }

        return unitpart;
    }

    /**
     * Returns value in the user's preferred unit for its category. The value comes back unchanged
     * when the category has no preference set or is Date or Unknown. This method must stay in step
     * with convertUnit, which reports the unit the value ends up in. For Date and Unknown codes,
     * units is never dereferenced because every test fails on the category first.
     */
    public static BigDecimal convertValue(String obisCode, BigDecimal value, String unit, UnitPreferences units) {
        ValueCategory category = classify(obisCode);
        // Each test requires both the category and a non-null preference, so a missing preference
        // leaves the value in its stored unit instead of calling the converter with a null target.
        if (ValueCategory.Energy == category && units.energyUnit != null)
            return UnitConverter.convertEnergy(value, unit, units.energyUnit);
        if (ValueCategory.Pressure == category && units.pressureUnit != null)
            return UnitConverter.convertPressure(value, unit, units.pressureUnit);
        if (ValueCategory.Volume == category && units.volumeUnit != null)
            return UnitConverter.convertVolume(value, unit, units.volumeUnit);
        if (ValueCategory.Temperature == category && units.temperatureUnit != null)
            return UnitConverter.convertTemperature(value, unit, units.temperatureUnit);
        if (ValueCategory.Flow == category && units.flowUnit != null)
            return UnitConverter.convertFlow(value, unit, units.flowUnit);
        if (ValueCategory.Power == category && units.powerUnit != null)
            return UnitConverter.convertPower(value, unit, units.powerUnit);
        if (ValueCategory.Mass == category && units.massUnit != null)
            return UnitConverter.convertMass(value, unit, units.massUnit);

        // Reached for Date and Unknown codes and for any category without a preference; the caller
        // gets the same BigDecimal it passed in.
        return value;
    }

    /**
     * Companion to convertValue. It applies the same category tests and null checks, returning the
     * preferred unit wherever convertValue would convert and the original unit otherwise, so a
     * caller that pairs the two gets a value and unit that match.
     */
    public static String convertUnit(String obisCode, String unit, UnitPreferences units) {
        ValueCategory category = classify(obisCode);
        if (ValueCategory.Energy == category && units.energyUnit != null)
            return units.energyUnit;
        if (ValueCategory.Pressure == category && units.pressureUnit != null)
            return units.pressureUnit;
        if (ValueCategory.Volume == category && units.volumeUnit != null)
            return units.volumeUnit;
        if (ValueCategory.Temperature == category && units.temperatureUnit != null)
            return units.temperatureUnit;
        if (ValueCategory.Flow == category && units.flowUnit != null)
            return units.flowUnit;
        if (ValueCategory.Power == category && units.powerUnit != null)
            return units.powerUnit;
        if (ValueCategory.Mass == category && units.massUnit != null)
            return units.massUnit;

        // Same fall-through cases as convertValue: the stored unit stays correct because no
        // conversion happened.
        return unit;
    }

    /**
     * Result of classify. It decides the converter and decimal count in formatByCategory and
     * whether convertValue and convertUnit convert. Unknown means no conversion; when formatting,
     * it falls through to the valve check and then to the generic formatter.
     */
    public enum ValueCategory {
        Energy,
        Pressure,
        Volume,
        Temperature,
        Flow,
        Power,
        Mass,
        Date,
        Unknown
    }

    /**
     * Tests the code against groups of ObisCodes matchers in a fixed order and returns the first
     * group that matches. Any code in no group, including valve status and info codes, is Unknown.
     * These groups are separate from createDescriptor, so a code such as Energy2 or HourCounter
     * has a label and position there but is Unknown here and goes through the generic formatter
     * without conversion.
     */
    private static ValueCategory classify(String obisCode) {
        if (ObisCodes.Energy1.matches(obisCode) || ObisCodes.Energy3.matches(obisCode) || ObisCodes.ActiveEnergyA14.matches(obisCode) || ObisCodes.ActiveEnergyA23.matches(obisCode) || ObisCodes.LoggedEnergy1.matches(obisCode) || ObisCodes.LoggedEnergy3.matches(obisCode))
            return ValueCategory.Energy;
        else if (ObisCodes.PeakPower.matches(obisCode) || ObisCodes.PressureMaximum.matches(obisCode) || ObisCodes.PressureAverage.matches(obisCode) )
            return ValueCategory.Pressure;
        else if (ObisCodes.Volume1.matches(obisCode) || ObisCodes.LoggedVolume1.matches(obisCode) || ObisCodes.InputAVolume.matches(obisCode) || ObisCodes.InputBVolume.matches(obisCode) || ObisCodes.Volume1Reverse.matches(obisCode))
            return ValueCategory.Volume;
        else if (ObisCodes.Temperature1.matches(obisCode) || ObisCodes.Temperature2.matches(obisCode) || ObisCodes.TemperatureDifference1.matches(obisCode) || ObisCodes.AmbientTempAvgMonth.matches(obisCode) || ObisCodes.AmbientTemperature.matches(obisCode) || ObisCodes.TempMediaAvgLogged.matches(obisCode) || ObisCodes.TempMediaMinLogged.matches(obisCode) || ObisCodes.TempMediaMaxLogged.matches(obisCode) || ObisCodes.TempAmbientMaxLogged.matches(obisCode) || ObisCodes.TempAmbientMinLogged.matches(obisCode) || ObisCodes.TempAmbientAvgLogged.matches(obisCode) )
            return ValueCategory.Temperature;
        else if (ObisCodes.Flow1.matches(obisCode) || ObisCodes.Flow2.matches(obisCode) || ObisCodes.MaxFlow1Actual.matches(obisCode) || ObisCodes.MaxFlow1Logged.matches(obisCode))
            return ValueCategory.Flow;
        else if (ObisCodes.Power1.matches(obisCode) || ObisCodes.Power2.matches(obisCode) || ObisCodes.MaxPower1.matches(obisCode) || ObisCodes.LoggedMaxPower1.matches(obisCode) || ObisCodes.InputBPower.matches(obisCode) || ObisCodes.InstantaneousPowerP14.matches(obisCode) || ObisCodes.InstantaneousPowerP23.matches(obisCode) )
            return ValueCategory.Power;
        else if (ObisCodes.Mass1.matches(obisCode) || ObisCodes.Mass1Logged.matches(obisCode) || ObisCodes.Mass2.matches(obisCode) || ObisCodes.Mass2Logged.matches(obisCode) || ObisCodes.Mass3.matches(obisCode) || ObisCodes.Mass3Logged.matches(obisCode) || ObisCodes.Mass4.matches(obisCode) || ObisCodes.Mass4Logged.matches(obisCode) )
            return ValueCategory.Mass;
        else if (ObisCodes.LoggedDayReadOut.matches(obisCode) || ObisCodes.Date.matches(obisCode) || ObisCodes.Temperature1MaxDateActual.matches(obisCode) || ObisCodes.Temperature1MinDateActual.matches(obisCode) || ObisCodes.Temperature2MaxDateActual.matches(obisCode) || ObisCodes.Temperature2MinDateActual.matches(obisCode) || ObisCodes.LoggedTemperature1MaxDate.matches(obisCode) || ObisCodes.LoggedTemperature1MinDate.matches(obisCode) || ObisCodes.LoggedTemperature2MaxDate.matches(obisCode) || ObisCodes.LoggedTemperature2MinDate.matches(obisCode) || ObisCodes.MaxFlow1DateActual.matches(obisCode) || ObisCodes.MaxPower1DateActual.matches(obisCode)   )
            return ValueCategory.Date;
        else
            return ValueCategory.Unknown;
    }

    /**
     * Resolves a code to its descriptor by testing ObisCodes matchers one after another and
     * returning at the first match. If two matchers accepted the same code, the earlier check
     * would win. Each entry fixes the kind, the localized label and the sortOrder, while unit and
     * scale pass through from the caller. Info codes yield null.
     */
    public static RegisterDescriptor createDescriptor(String code, String unit, int scale) {

        // The entries from here through AnalogueInput2, plus ActualValveStatus further down, are
        // Actual kind apart from the three pressure entries. Their sortOrders run from 0 to 480,
        // and the order of the checks does not affect where a register is shown.
        if (ObisCodes.Energy1.matches(code))
            return new RegisterDescriptor(RegisterDescriptor.RegisterKind.Actual, App.getInstance().getString(R.string.energy1_heat), code, 0, unit, scale);
        if (ObisCodes.Energy1ExtraDigit.matches(code))
            return new RegisterDescriptor(RegisterDescriptor.RegisterKind.Actual, App.getInstance().getString(R.string.energy1_heat_extra_digit), code, 2, unit, scale);
        if (ObisCodes.Energy3ExtraDigit.matches(code))
            return new RegisterDescriptor(RegisterDescriptor.RegisterKind.Actual, App.getInstance().getString(R.string.energy3_cooling_extra_digit), code, 3, unit, scale);
        if (ObisCodes.Energy2.matches(code))
            return new RegisterDescriptor(RegisterDescriptor.RegisterKind.Actual, App.getInstance().getString(R.string.energy2), code, 10, unit, scale);
        if (ObisCodes.Energy3.matches(code))
            return new RegisterDescriptor(RegisterDescriptor.RegisterKind.Actual, App.getInstance().getString(R.string.energy3_cooling), code, 11, unit, scale);
        if (ObisCodes.Energy4.matches(code))
            return new RegisterDescriptor(RegisterDescriptor.RegisterKind.Actual, App.getInstance().getString(R.string.energy4), code, 12, unit, scale);
        if (ObisCodes.Energy5.matches(code))
            return new RegisterDescriptor(RegisterDescriptor.RegisterKind.Actual, App.getInstance().getString(R.string.energy5), code, 13, unit, scale);
        if (ObisCodes.Energy6.matches(code))
            return new RegisterDescriptor(RegisterDescriptor.RegisterKind.Actual, App.getInstance().getString(R.string.energy6), code, 14, unit, scale);
        if (ObisCodes.Energy7.matches(code))
            return new RegisterDescriptor(RegisterDescriptor.RegisterKind.Actual, App.getInstance().getString(R.string.energy7), code, 15, unit, scale);
        if (ObisCodes.Energy8.matches(code))
            return new RegisterDescriptor(RegisterDescriptor.RegisterKind.Actual, App.getInstance().getString(R.string.energy8), code, 16, unit, scale);
        if (ObisCodes.Energy9.matches(code))
            return new RegisterDescriptor(RegisterDescriptor.RegisterKind.Actual, App.getInstance().getString(R.string.energy9), code, 17, unit, scale);
        if (ObisCodes.Energy10.matches(code))
            return new RegisterDescriptor(RegisterDescriptor.RegisterKind.Actual, App.getInstance().getString(R.string.energy10), code, 18, unit, scale);
        if (ObisCodes.Energy11.matches(code))
            return new RegisterDescriptor(RegisterDescriptor.RegisterKind.Actual, App.getInstance().getString(R.string.energy11), code, 19, unit, scale);
        if (ObisCodes.Mass1.matches(code))
            return new RegisterDescriptor(RegisterDescriptor.RegisterKind.Actual, App.getInstance().getString(R.string.mass1), code, 23, unit, scale);
        if (ObisCodes.Mass2.matches(code))
            return new RegisterDescriptor(RegisterDescriptor.RegisterKind.Actual, App.getInstance().getString(R.string.mass2), code, 24, unit, scale);
        if (ObisCodes.Mass3.matches(code))
            return new RegisterDescriptor(RegisterDescriptor.RegisterKind.Actual, App.getInstance().getString(R.string.mass3), code, 25, unit, scale);
        if (ObisCodes.Mass4.matches(code))
            return new RegisterDescriptor(RegisterDescriptor.RegisterKind.Actual, App.getInstance().getString(R.string.mass4), code, 26, unit, scale);
        // Volume2 is tested before Volume1 but carries a higher sortOrder (22 against 20), so
        // Volume1 is still listed first; display position comes only from sortOrder.
        if (ObisCodes.Volume2.matches(code))
            return new RegisterDescriptor(RegisterDescriptor.RegisterKind.Actual, App.getInstance().getString(R.string.volume2), code, 22, unit, scale);
        if (ObisCodes.Volume1.matches(code))
            return new RegisterDescriptor(RegisterDescriptor.RegisterKind.Actual, App.getInstance().getString(R.string.volume1), code, 20, unit, scale);
        if (ObisCodes.Volume1Reverse.matches(code))
            return new RegisterDescriptor(RegisterDescriptor.RegisterKind.Actual, App.getInstance().getString(R.string.volume1Reverse), code, 21, unit, scale);
        if (ObisCodes.Volume1ExtraDigit.matches(code))
            return new RegisterDescriptor(RegisterDescriptor.RegisterKind.Actual, App.getInstance().getString(R.string.volume1_extra_digit), code, 27, unit, scale);
        if (ObisCodes.Flow1.matches(code))
            return new RegisterDescriptor(RegisterDescriptor.RegisterKind.Actual, App.getInstance().getString(R.string.flow1), code, 30, unit, scale);
        if (ObisCodes.Flow2.matches(code))
            return new RegisterDescriptor(RegisterDescriptor.RegisterKind.Actual, App.getInstance().getString(R.string.flow2), code, 31, unit, scale);
        if (ObisCodes.Energy12.matches(code))
            return new RegisterDescriptor(RegisterDescriptor.RegisterKind.Actual, App.getInstance().getString(R.string.energy12), code, 32, unit, scale);
        if (ObisCodes.Energy13.matches(code))
            return new RegisterDescriptor(RegisterDescriptor.RegisterKind.Actual, App.getInstance().getString(R.string.energy13), code, 33, unit, scale);
        if (ObisCodes.Energy14.matches(code))
            return new RegisterDescriptor(RegisterDescriptor.RegisterKind.Actual, App.getInstance().getString(R.string.energy14), code, 34, unit, scale);
        if (ObisCodes.Energy15.matches(code))
            return new RegisterDescriptor(RegisterDescriptor.RegisterKind.Actual, App.getInstance().getString(R.string.energy15), code, 35, unit, scale);
        if (ObisCodes.Energy16.matches(code))
            return new RegisterDescriptor(RegisterDescriptor.RegisterKind.Actual, App.getInstance().getString(R.string.energy16), code, 36, unit, scale);
        if (ObisCodes.InputAVolume.matches(code))
            return new RegisterDescriptor(RegisterDescriptor.RegisterKind.Actual, App.getInstance().getString(R.string.input_a), code, 40, unit, scale);
        if (ObisCodes.InputBVolume.matches(code))
            return new RegisterDescriptor(RegisterDescriptor.RegisterKind.Actual, App.getInstance().getString(R.string.input_b), code, 50, unit, scale);
        // InputA2Volume and InputA2Energy share a label and sortOrder 51, as do the B2 pair at 52.
        // If both of a pair are present they tie, and the stable sort keeps their arrival order.
        if (ObisCodes.InputA2Volume.matches(code))
            return new RegisterDescriptor(RegisterDescriptor.RegisterKind.Actual, App.getInstance().getString(R.string.input_a2), code, 51, unit, scale);
        if (ObisCodes.InputA2Energy.matches(code))
            return new RegisterDescriptor(RegisterDescriptor.RegisterKind.Actual, App.getInstance().getString(R.string.input_a2), code, 51, unit, scale);
        if (ObisCodes.InputB2Volume.matches(code))
            return new RegisterDescriptor(RegisterDescriptor.RegisterKind.Actual, App.getInstance().getString(R.string.input_b2), code, 52, unit, scale);
        if (ObisCodes.InputB2Energy.matches(code))
            return new RegisterDescriptor(RegisterDescriptor.RegisterKind.Actual, App.getInstance().getString(R.string.input_b2), code, 52, unit, scale);
        if (ObisCodes.InputAEnergy.matches(code))
            return new RegisterDescriptor(RegisterDescriptor.RegisterKind.Actual, App.getInstance().getString(R.string.input_a), code, 60, unit, scale);
        if (ObisCodes.InputBEnergy.matches(code))
            return new RegisterDescriptor(RegisterDescriptor.RegisterKind.Actual, App.getInstance().getString(R.string.input_b), code, 70, unit, scale);
        if (ObisCodes.Temperature1.matches(code))
            return new RegisterDescriptor(RegisterDescriptor.RegisterKind.Actual, App.getInstance().getString(R.string.temperature_1), code, 80, unit, scale);
        if (ObisCodes.Temperature2.matches(code))
            return new RegisterDescriptor(RegisterDescriptor.RegisterKind.Actual, App.getInstance().getString(R.string.temperature_2), code, 90, unit, scale);
        if (ObisCodes.TemperatureDifference1.matches(code))
            return new RegisterDescriptor(RegisterDescriptor.RegisterKind.Actual, App.getInstance().getString(R.string.temperature_difference_1), code, 91, unit, scale);
        if (ObisCodes.Temperature3.matches(code))
            return new RegisterDescriptor(RegisterDescriptor.RegisterKind.Actual, App.getInstance().getString(R.string.temperature_3), code, 95, unit, scale);
        if (ObisCodes.Temperature4.matches(code))
            return new RegisterDescriptor(RegisterDescriptor.RegisterKind.Actual, App.getInstance().getString(R.string.temperature_4), code, 96, unit, scale);
        if (ObisCodes.Temperature1Max.matches(code))
            return new RegisterDescriptor(RegisterDescriptor.RegisterKind.Actual, App.getInstance().getString(R.string.temperature1_max), code, 97, unit, scale);
        if (ObisCodes.Temperature1Min.matches(code))
            return new RegisterDescriptor(RegisterDescriptor.RegisterKind.Actual, App.getInstance().getString(R.string.temperature1_min), code, 98, unit, scale);
        if (ObisCodes.Temperature2Max.matches(code))
            return new RegisterDescriptor(RegisterDescriptor.RegisterKind.Actual, App.getInstance().getString(R.string.temperature2_max), code, 99, unit, scale);
        if (ObisCodes.Temperature2Min.matches(code))
            return new RegisterDescriptor(RegisterDescriptor.RegisterKind.Actual, App.getInstance().getString(R.string.temperature2_min), code, 100, unit, scale);
        if (ObisCodes.Temperature1MaxDateActual.matches(code))
            return new RegisterDescriptor(RegisterDescriptor.RegisterKind.Actual, App.getInstance().getString(R.string.temperature1_max_date), code, 101, unit, scale);
        if (ObisCodes.Temperature1MinDateActual.matches(code))
            return new RegisterDescriptor(RegisterDescriptor.RegisterKind.Actual, App.getInstance().getString(R.string.temperature1_min_date), code, 102, unit, scale);
        if (ObisCodes.Temperature2MaxDateActual.matches(code))
            return new RegisterDescriptor(RegisterDescriptor.RegisterKind.Actual, App.getInstance().getString(R.string.temperature2_max_date), code, 103, unit, scale);
        if (ObisCodes.Temperature2MinDateActual.matches(code))
            return new RegisterDescriptor(RegisterDescriptor.RegisterKind.Actual, App.getInstance().getString(R.string.temperature2_min_date), code, 104, unit, scale);
        if (ObisCodes.Tariff2.matches(code))
            return new RegisterDescriptor(RegisterDescriptor.RegisterKind.Actual, App.getInstance().getString(R.string.tariff_2), code, 130, unit, scale);
        if (ObisCodes.Tariff3.matches(code))
            return new RegisterDescriptor(RegisterDescriptor.RegisterKind.Actual, App.getInstance().getString(R.string.tariff_3), code, 140, unit, scale);
        if (ObisCodes.Tariff4.matches(code))
            return new RegisterDescriptor(RegisterDescriptor.RegisterKind.Actual, App.getInstance().getString(R.string.tariff_4), code, 141, unit, scale);
        if (ObisCodes.Power1.matches(code))
            return new RegisterDescriptor(RegisterDescriptor.RegisterKind.Actual, App.getInstance().getString(R.string.power_1), code, 150, unit, scale);
        if (ObisCodes.Power2.matches(code))
            return new RegisterDescriptor(RegisterDescriptor.RegisterKind.Actual, App.getInstance().getString(R.string.power_2), code, 151, unit, scale);
        // These three entries are the Pressure kind, which SortedRegisters puts into currentValues
        // and uses to set hasPressure. classify puts the same three codes in the Pressure
        // category, so their values are floored to two decimals.
        if (ObisCodes.PeakPower.matches(code))
            return new RegisterDescriptor(RegisterDescriptor.RegisterKind.Pressure, App.getInstance().getString(R.string.pressure_absolute_min), code, 170, unit, scale);
        if (ObisCodes.PressureMaximum.matches(code))
            return new RegisterDescriptor(RegisterDescriptor.RegisterKind.Pressure, App.getInstance().getString(R.string.pressure_absolute_max), code, 180, unit, scale);
        if (ObisCodes.PressureAverage.matches(code))
            return new RegisterDescriptor(RegisterDescriptor.RegisterKind.Pressure, App.getInstance().getString(R.string.pressure_absolute_avg), code, 190, unit, scale);
        if (ObisCodes.HourCounter.matches(code))
            return new RegisterDescriptor(RegisterDescriptor.RegisterKind.Actual, App.getInstance().getString(R.string.hour_counter), code, 210, unit, scale);
        if (ObisCodes.AmbientTemperature.matches(code))
            return new RegisterDescriptor(RegisterDescriptor.RegisterKind.Actual, App.getInstance().getString(R.string.ambient_temp_instant), code, 250, unit, scale);
        if (ObisCodes.Temperature5ReferenceOutlet.matches(code))
            return new RegisterDescriptor(RegisterDescriptor.RegisterKind.Actual, App.getInstance().getString(R.string.temperature_5_reference_outlet_temperature), code, 300, unit, scale);
        if (ObisCodes.HeatAMinusWithDiscount.matches(code))
            return new RegisterDescriptor(RegisterDescriptor.RegisterKind.Actual, App.getInstance().getString(R.string.heat_a_minus_with_discount), code, 310, unit, scale);
        if (ObisCodes.HeatAPlusWithSurcharge.matches(code))
            return new RegisterDescriptor(RegisterDescriptor.RegisterKind.Actual, App.getInstance().getString(R.string.heat_a_plus_with_surcharge), code, 320, unit, scale);
        if (ObisCodes.HeatAMinusWithDiscountLogged.matches(code))
            return new RegisterDescriptor(RegisterDescriptor.RegisterKind.Actual, App.getInstance().getString(R.string.heat_a_minus_with_discount_logged), code, 330, unit, scale);
        if (ObisCodes.HeatAPlusWithSurchargeLogged.matches(code))
            return new RegisterDescriptor(RegisterDescriptor.RegisterKind.Actual, App.getInstance().getString(R.string.heat_a_plus_with_surcharge_logged), code, 340, unit, scale);
        if (ObisCodes.MaxPower1.matches(code))
            return new RegisterDescriptor(RegisterDescriptor.RegisterKind.Actual, App.getInstance().getString(R.string.max_power_1), code, 350, unit, scale);
        // These four entries reuse sortOrders 10 to 13, which Energy2 to Energy5 already hold, so
        // any ties keep the collection's order after sorting.
        if (ObisCodes.ActiveEnergyA14.matches(code))
            return new RegisterDescriptor(RegisterDescriptor.RegisterKind.Actual, App.getInstance().getString(R.string.active_energy_a14), code, 10, unit, scale);
        if (ObisCodes.ActiveEnergyA23.matches(code))
            return new RegisterDescriptor(RegisterDescriptor.RegisterKind.Actual, App.getInstance().getString(R.string.active_energy_a23), code, 11, unit, scale);
        if (ObisCodes.InstantaneousPowerP14.matches(code))
            return new RegisterDescriptor(RegisterDescriptor.RegisterKind.Actual, App.getInstance().getString(R.string.instantaneous_power_p14), code, 12, unit, scale);
        if (ObisCodes.InstantaneousPowerP23.matches(code))
            return new RegisterDescriptor(RegisterDescriptor.RegisterKind.Actual, App.getInstance().getString(R.string.instantaneous_power_p23), code, 13, unit, scale);
        // sortOrder 255 places this entry between AmbientTemperature at 250 and
        // Temperature5ReferenceOutlet at 300, even though it is checked much later.
        if (ObisCodes.AmbientRelativeHumidity.matches(code))
            return new RegisterDescriptor(RegisterDescriptor.RegisterKind.Actual, App.getInstance().getString(R.string.ambient_relative_humidity), code, 255, unit, scale);
        if (ObisCodes.ErrorHourCounter.matches(code))
            return new RegisterDescriptor(RegisterDescriptor.RegisterKind.Actual, App.getInstance().getString(R.string.error_hour_counter), code, 360, unit, scale);
        if (ObisCodes.CoefficientOfPerformance.matches(code))
            return new RegisterDescriptor(RegisterDescriptor.RegisterKind.Actual, App.getInstance().getString(R.string.coefficient_of_performance), code, 370, unit, scale);
        if (ObisCodes.CoefficientOfPerformanceLogged.matches(code))
            return new RegisterDescriptor(RegisterDescriptor.RegisterKind.Actual, App.getInstance().getString(R.string.coefficient_of_performance_logged), code, 380, unit, scale);
        if (ObisCodes.InputBPower.matches(code))
            return new RegisterDescriptor(RegisterDescriptor.RegisterKind.Actual, App.getInstance().getString(R.string.input_b_power), code, 390, unit, scale);
        if (ObisCodes.MaxFlow1Actual.matches(code))
            return new RegisterDescriptor(RegisterDescriptor.RegisterKind.Actual, App.getInstance().getString(R.string.max_flow_1), code, 400, unit, scale);
        if (ObisCodes.MaxFlow1DateActual.matches(code))
            return new RegisterDescriptor(RegisterDescriptor.RegisterKind.Actual, App.getInstance().getString(R.string.max_flow_1_date), code, 410, unit, scale);
        if (ObisCodes.MaxPower1DateActual.matches(code))
            return new RegisterDescriptor(RegisterDescriptor.RegisterKind.Actual, App.getInstance().getString(R.string.max_power_1_date), code, 420, unit, scale);
        if (ObisCodes.VolumeConsumptionLast24h.matches(code))
            return new RegisterDescriptor(RegisterDescriptor.RegisterKind.Actual, App.getInstance().getString(R.string.volume_consumption_last_24h), code, 450, unit, scale);
        if (ObisCodes.BatteryDaysLeft.matches(code))
            return new RegisterDescriptor(RegisterDescriptor.RegisterKind.Actual, App.getInstance().getString(R.string.battery_days_left), code, 460, unit, scale);
        if (ObisCodes.AnalogueInput1.matches(code))
            return new RegisterDescriptor(RegisterDescriptor.RegisterKind.Actual, App.getInstance().getString(R.string.analogue_input_1), code, 470, unit, scale);
        if (ObisCodes.AnalogueInput2.matches(code))
            return new RegisterDescriptor(RegisterDescriptor.RegisterKind.Actual, App.getInstance().getString(R.string.analogue_input_2), code, 480, unit, scale);
        // From here the entries are Target kind and go into targetValues. Their sortOrders start
        // again at 0 and are compared only with other Target entries.
        if (ObisCodes.LoggedDayReadOut.matches(code))
            return new RegisterDescriptor(RegisterDescriptor.RegisterKind.Target, App.getInstance().getString(R.string.logged_day_read_out), code, 0, unit, scale);
        if (ObisCodes.LoggedEnergy1.matches(code))
            return new RegisterDescriptor(RegisterDescriptor.RegisterKind.Target, App.getInstance().getString(R.string.logged_energy_1), code, 1, unit, scale);
        if (ObisCodes.LoggedEnergy3.matches(code))
            return new RegisterDescriptor(RegisterDescriptor.RegisterKind.Target, App.getInstance().getString(R.string.logged_energy_3), code, 2, unit, scale);
        if (ObisCodes.LoggedVolume1.matches(code))
            return new RegisterDescriptor(RegisterDescriptor.RegisterKind.Target, App.getInstance().getString(R.string.logged_volume_1), code, 3, unit, scale);
        if (ObisCodes.LoggedVolume2.matches(code))
            return new RegisterDescriptor(RegisterDescriptor.RegisterKind.Target, App.getInstance().getString(R.string.logged_volume_2), code, 4, unit, scale);
        if (ObisCodes.MaxFlow1Logged.matches(code))
            return new RegisterDescriptor(RegisterDescriptor.RegisterKind.Target, App.getInstance().getString(R.string.max_flow_1_logged), code, 5, unit, scale);
        if (ObisCodes.MinFlow1Logged.matches(code))
            return new RegisterDescriptor(RegisterDescriptor.RegisterKind.Target, App.getInstance().getString(R.string.min_flow_1_logged), code, 6, unit, scale);
        if (ObisCodes.LoggedInputAVolume.matches(code))
            return new RegisterDescriptor(RegisterDescriptor.RegisterKind.Target, App.getInstance().getString(R.string.logged_input_a), code, 7, unit, scale);
        if (ObisCodes.LoggedInputBVolume.matches(code))
            return new RegisterDescriptor(RegisterDescriptor.RegisterKind.Target, App.getInstance().getString(R.string.logged_input_b), code, 8, unit, scale);
        if (ObisCodes.LoggedInputAEnergy.matches(code))
            return new RegisterDescriptor(RegisterDescriptor.RegisterKind.Target, App.getInstance().getString(R.string.logged_input_a), code, 9, unit, scale);
        if (ObisCodes.LoggedInputBEnergy.matches(code))
            return new RegisterDescriptor(RegisterDescriptor.RegisterKind.Target, App.getInstance().getString(R.string.logged_input_b), code, 10, unit, scale);
        if (ObisCodes.LoggedEnergy6.matches(code))
            return new RegisterDescriptor(RegisterDescriptor.RegisterKind.Target, App.getInstance().getString(R.string.logged_energy_6), code, 11, unit, scale);
        if (ObisCodes.LoggedEnergy8.matches(code))
            return new RegisterDescriptor(RegisterDescriptor.RegisterKind.Target, App.getInstance().getString(R.string.logged_energy_8), code, 12, unit, scale);
        if (ObisCodes.LoggedEnergy9.matches(code))
            return new RegisterDescriptor(RegisterDescriptor.RegisterKind.Target, App.getInstance().getString(R.string.logged_energy_9), code, 13, unit, scale);
        // No Target entry uses sortOrder 14, so LoggedEnergy12 simply follows LoggedEnergy9; gaps
        // in the numbering affect nothing but order.
        if (ObisCodes.LoggedEnergy12.matches(code))
            return new RegisterDescriptor(RegisterDescriptor.RegisterKind.Target, App.getInstance().getString(R.string.logged_energy_12), code, 15, unit, scale);
        if (ObisCodes.LoggedEnergy13.matches(code))
            return new RegisterDescriptor(RegisterDescriptor.RegisterKind.Target, App.getInstance().getString(R.string.logged_energy_13), code, 16, unit, scale);
        if (ObisCodes.LoggedEnergy14.matches(code))
            return new RegisterDescriptor(RegisterDescriptor.RegisterKind.Target, App.getInstance().getString(R.string.logged_energy_14), code, 17, unit, scale);
        if (ObisCodes.LoggedEnergy15.matches(code))
            return new RegisterDescriptor(RegisterDescriptor.RegisterKind.Target, App.getInstance().getString(R.string.logged_energy_15), code, 18, unit, scale);
        if (ObisCodes.LoggedEnergy16.matches(code))
            return new RegisterDescriptor(RegisterDescriptor.RegisterKind.Target, App.getInstance().getString(R.string.logged_energy_16), code, 19, unit, scale);
        // The logged temperature max/min entries (32 to 35) are checked before the media and
        // ambient entries (20 to 27), but sortOrder places those later-checked entries first in
        // the list.
        if (ObisCodes.LoggedTemperature1Max.matches(code))
            return new RegisterDescriptor(RegisterDescriptor.RegisterKind.Target, App.getInstance().getString(R.string.logged_temperature1_max), code, 32, unit, scale);
        if (ObisCodes.LoggedTemperature1Min.matches(code))
            return new RegisterDescriptor(RegisterDescriptor.RegisterKind.Target, App.getInstance().getString(R.string.logged_temperature1_min), code, 33, unit, scale);
        if (ObisCodes.LoggedTemperature2Max.matches(code))
            return new RegisterDescriptor(RegisterDescriptor.RegisterKind.Target, App.getInstance().getString(R.string.logged_temperature2_max), code, 34, unit, scale);
        if (ObisCodes.LoggedTemperature2Min.matches(code))
            return new RegisterDescriptor(RegisterDescriptor.RegisterKind.Target, App.getInstance().getString(R.string.logged_temperature2_min), code, 35, unit, scale);
        if (ObisCodes.TempMediaMinLogged.matches(code))
            return new RegisterDescriptor(RegisterDescriptor.RegisterKind.Target, App.getInstance().getString(R.string.temp_media_min_logged), code, 20, unit, scale);
        if (ObisCodes.TempMediaMaxLogged.matches(code))
            return new RegisterDescriptor(RegisterDescriptor.RegisterKind.Target, App.getInstance().getString(R.string.temp_media_max_logged), code, 21, unit, scale);
        if (ObisCodes.TempMediaAvgLogged.matches(code))
            return new RegisterDescriptor(RegisterDescriptor.RegisterKind.Target, App.getInstance().getString(R.string.temp_media_avg_logged), code, 22, unit, scale);
        if (ObisCodes.TempAmbientMinLogged.matches(code))
            return new RegisterDescriptor(RegisterDescriptor.RegisterKind.Target, App.getInstance().getString(R.string.temp_ambient_min_logged), code, 23, unit, scale);
        if (ObisCodes.TempAmbientMaxLogged.matches(code))
            return new RegisterDescriptor(RegisterDescriptor.RegisterKind.Target, App.getInstance().getString(R.string.temp_ambient_max_logged), code, 24, unit, scale);
        if (ObisCodes.TempAmbientAvgLogged.matches(code))
            return new RegisterDescriptor(RegisterDescriptor.RegisterKind.Target, App.getInstance().getString(R.string.temp_ambient_avg_logged), code, 25, unit, scale);
        if (ObisCodes.AmbientTempAvgMonth.matches(code))
            return new RegisterDescriptor(RegisterDescriptor.RegisterKind.Target, App.getInstance().getString(R.string.ambient_temp_avg_month), code, 26, unit, scale);
        if (ObisCodes.LoggedMaxPower1.matches(code))
            return new RegisterDescriptor(RegisterDescriptor.RegisterKind.Target, App.getInstance().getString(R.string.logged_max_power_1), code, 27, unit, scale);
        if (ObisCodes.LoggedTariff2.matches(code))
            return new RegisterDescriptor(RegisterDescriptor.RegisterKind.Target, App.getInstance().getString(R.string.logged_tariff_2), code, 40, unit, scale);
        if (ObisCodes.LoggedTariff3.matches(code))
            return new RegisterDescriptor(RegisterDescriptor.RegisterKind.Target, App.getInstance().getString(R.string.logged_tariff_3), code, 41, unit, scale);
        if (ObisCodes.LoggedTariff4.matches(code))
            return new RegisterDescriptor(RegisterDescriptor.RegisterKind.Target, App.getInstance().getString(R.string.logged_tariff_4), code, 42, unit, scale);
        if (ObisCodes.LoggedInputA2Volume.matches(code))
            return new RegisterDescriptor(RegisterDescriptor.RegisterKind.Target, App.getInstance().getString(R.string.logged_input_a2), code, 43, unit, scale);
        if (ObisCodes.LoggedInputB2Volume.matches(code))
            return new RegisterDescriptor(RegisterDescriptor.RegisterKind.Target, App.getInstance().getString(R.string.logged_input_b2), code, 44, unit, scale);
        if (ObisCodes.LoggedInputA2Energy.matches(code))
            return new RegisterDescriptor(RegisterDescriptor.RegisterKind.Target, App.getInstance().getString(R.string.logged_input_a2), code, 45, unit, scale);
        if (ObisCodes.LoggedInputB2Energy.matches(code))
            return new RegisterDescriptor(RegisterDescriptor.RegisterKind.Target, App.getInstance().getString(R.string.logged_input_b2), code, 46, unit, scale);
        // ActualValveStatus is Actual kind at 50, sharing that position with InputBVolume in
        // currentValues. Its text comes from valveLabel through formatByCategory.
        if (ObisCodes.ActualValveStatus.matches(code))
            return new RegisterDescriptor(RegisterDescriptor.RegisterKind.Actual, App.getInstance().getString(R.string.actual_valve_status), code, 50, unit, scale);
        if (ObisCodes.Volume1ExtraDigitLogged.matches(code))
            return new RegisterDescriptor(RegisterDescriptor.RegisterKind.Target, App.getInstance().getString(R.string.volume1_extra_digit_logged), code, 51, unit, scale);
        if (ObisCodes.Energy1ExtraDigitLogged.matches(code))
            return new RegisterDescriptor(RegisterDescriptor.RegisterKind.Target, App.getInstance().getString(R.string.energy1_heat_extra_digit_logged), code, 52, unit, scale);
        if (ObisCodes.Energy3ExtraDigitLogged.matches(code))
            return new RegisterDescriptor(RegisterDescriptor.RegisterKind.Target, App.getInstance().getString(R.string.energy3_cooling_extra_digit_logged), code, 53, unit, scale);
        if (ObisCodes.LoggedTemperature1MaxDate.matches(code))
            return new RegisterDescriptor(RegisterDescriptor.RegisterKind.Target, App.getInstance().getString(R.string.logged_temperature1_max_date), code, 58, unit, scale);
        if (ObisCodes.LoggedTemperature1MinDate.matches(code))
            return new RegisterDescriptor(RegisterDescriptor.RegisterKind.Target, App.getInstance().getString(R.string.logged_temperature1_min_date), code, 59, unit, scale);
        if (ObisCodes.LoggedTemperature2MaxDate.matches(code))
            return new RegisterDescriptor(RegisterDescriptor.RegisterKind.Target, App.getInstance().getString(R.string.logged_temperature2_max_date), code, 60, unit, scale);
        if (ObisCodes.LoggedTemperature2MinDate.matches(code))
            return new RegisterDescriptor(RegisterDescriptor.RegisterKind.Target, App.getInstance().getString(R.string.logged_temperature2_min_date), code, 61, unit, scale);
        if (ObisCodes.Mass1Logged.matches(code))
            return new RegisterDescriptor(RegisterDescriptor.RegisterKind.Target, App.getInstance().getString(R.string.logged_mass_1), code, 62, unit, scale);
        if (ObisCodes.Mass2Logged.matches(code))
            return new RegisterDescriptor(RegisterDescriptor.RegisterKind.Target, App.getInstance().getString(R.string.logged_mass_2), code, 63, unit, scale);
        if (ObisCodes.Mass3Logged.matches(code))
            return new RegisterDescriptor(RegisterDescriptor.RegisterKind.Target, App.getInstance().getString(R.string.logged_mass_3), code, 64, unit, scale);
        if (ObisCodes.Mass4Logged.matches(code))
            return new RegisterDescriptor(RegisterDescriptor.RegisterKind.Target, App.getInstance().getString(R.string.logged_mass_4), code, 65, unit, scale);
        // Info codes get no descriptor, so SortedRegisters leaves them out of both lists.
        if (ObisCodes.isInfoCode(code))
            return null;

        if (AppConfig.isReleaseBuild)
            return new RegisterDescriptor(RegisterDescriptor.RegisterKind.Target, "Debug (" + code + ")", code, 65535, "xxx", 0);

        return null;
    }

    /**
     * Label lookup by RegisterId instead of by OBIS code, using the same string resources as
     * createDescriptor; Energy1 maps to energy1_heat in both, for example. A RegisterId without a
     * case falls out of the switch and gets an empty string, and a null id throws at the switch.
     */
    public static String registerLabel(RegisterId registerId) {
        switch (registerId) {
            case Energy1:
                return App.getInstance().getString(R.string.energy1_heat);
            case Volume1:
                return App.getInstance().getString(R.string.volume1);
            case Power1:
                return App.getInstance().getString(R.string.power_1);
            case Volume1Reverse:
                return App.getInstance().getString(R.string.volume1Reverse);
            case Volume1ExtraDigit:
                return App.getInstance().getString(R.string.volume1_extra_digit);
            case Date:
                return App.getInstance().getString(R.string.date);
            // All three info code variants share one label.
            case InfoCode:
            case InfoCodeXX3:
            case InfoCodeWaterInfoBits:
                return App.getInstance().getString(R.string.info_codes);
            case HourCounter:
                return App.getInstance().getString(R.string.hour_counter);
            case Volume2:
                return App.getInstance().getString(R.string.volume2);
            case Temperature5ReferenceOutletTemperature:
                return App.getInstance().getString(R.string.temperature_5_reference_outlet_temperature);
            case HeatAMinusWithDiscount:
                return App.getInstance().getString(R.string.heat_a_minus_with_discount);
            case HeatAPluswithSurcharge:
                return App.getInstance().getString(R.string.heat_a_plus_with_surcharge);
            case Mass1:
                return App.getInstance().getString(R.string.mass1);
            case Mass2:
                return App.getInstance().getString(R.string.mass2);
            case Mass3:
                return App.getInstance().getString(R.string.mass3);
            case Mass4:
                return App.getInstance().getString(R.string.mass4);
            case Energy1ExtraDigit:
                return App.getInstance().getString(R.string.energy1_heat_extra_digit);
            case Energy3ExtraDigit:
                return App.getInstance().getString(R.string.energy3_cooling_extra_digit);
            case AnalogueInput1:
                return App.getInstance().getString(R.string.analogue_input_1);

            case Energy2: return App.getInstance().getString(R.string.energy2);
            case Energy3: return App.getInstance().getString(R.string.energy3_cooling);
            case Energy4: return App.getInstance().getString(R.string.energy4);
            case Energy5: return App.getInstance().getString(R.string.energy5);
            case Energy6: return App.getInstance().getString(R.string.energy6);
            case Energy7: return App.getInstance().getString(R.string.energy7);
            case Energy8: return App.getInstance().getString(R.string.energy8);
            case Energy9: return App.getInstance().getString(R.string.energy9);
            case Energy10: return App.getInstance().getString(R.string.energy10);
            case Energy11: return App.getInstance().getString(R.string.energy11);
            case Energy12: return App.getInstance().getString(R.string.energy12);
            case Energy13: return App.getInstance().getString(R.string.energy13);
            case Energy14: return App.getInstance().getString(R.string.energy14);
            case Energy15: return App.getInstance().getString(R.string.energy15);
            case Energy16: return App.getInstance().getString(R.string.energy16);
            case InputA: return App.getInstance().getString(R.string.input_a);
            case InputB: return App.getInstance().getString(R.string.input_b);
            case TemperatureDifference1: return App.getInstance().getString(R.string.temperature_difference_1);
            case InputA2: return App.getInstance().getString(R.string.input_a2);
            case InputB2: return App.getInstance().getString(R.string.input_b2);
            case AnalogueInput2: return App.getInstance().getString(R.string.analogue_input_2);
            case InputBPower: return App.getInstance().getString(R.string.input_b_power);
            case Tariff2: return App.getInstance().getString(R.string.tariff_2);
            case Tariff3: return App.getInstance().getString(R.string.tariff_3);
            case Tariff4: return App.getInstance().getString(R.string.tariff_4);
            // The logged tariff ids reuse the logged_tariff strings that createDescriptor gives
            // LoggedTariff2 to LoggedTariff4.
            case Tariff2Logged: return App.getInstance().getString(R.string.logged_tariff_2);
            case Tariff3Logged: return App.getInstance().getString(R.string.logged_tariff_3);
            case Tariff4Logged: return App.getInstance().getString(R.string.logged_tariff_4);
            case TemperatureAmbientInstant: return App.getInstance().getString(R.string.ambient_temp_instant);
            case AmbientRelativeHumidity: return App.getInstance().getString(R.string.ambient_relative_humidity);
            case CoefficientOfPerformance: return App.getInstance().getString(R.string.coefficient_of_performance);
        }

        // Reached for any RegisterId not listed above, so callers get an empty label rather than
        // null.
        return "";
    }
}
