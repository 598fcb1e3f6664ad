/*
 * Turns KMP register readings into MeterRecord entries for a given device type. toRecord is the
 * entry point. It fills the unit text from unitSymbol, the number from the register text, and the
 * raw value and signed scale for numeric registers. It takes the device code from formatValue,
 * which picks an ObisCodes entry by register ID and, for the input registers, also by unit.
 * parseDate separately reads a register value as a yyMMdd date and returns the following day. All
 * helpers are static and keep no state between calls.
 */
package app.meter.identity;

import app.devices.MeterRecord;
import app.telegram.decode.DeviceType;
import f.b.b.match.ObisCodes;
import kmp.message.KmpRegister;
import kmp.message.NumericRegister;
import kmp.message.RegisterId;
import kmp.message.Unit;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class ValueFormatter {
    /**
     * Maps the ID and the unit of a KMP register to its device specific code.
     * @param id KMP register ID
     * @param unit KMP unit
     * @param cfg Device type
     * @return Device specific code, or an empty string if there is none
     */
    static String formatValue(RegisterId id, Unit unit, DeviceType cfg) {
        // Each register ID selects one ObisCodes entry and returns what that entry extracts for
        // the device type. The case, not the name, decides the entry, so Energy8 to Energy11, the
        // Tariff registers, Power1 and Power2 all go to temperature or info entries. Switching on
        // a null id throws NullPointerException.
        switch (id) {
            case Date: return ObisCodes.Date.extract(cfg);
            case InfoCode: return ObisCodes.Temperature1MaxLogged.extract(cfg);
            case InfoCodeXX3: return ObisCodes.InfoCode3.extract(cfg);
            case InfoCodeWaterInfoBits: return ObisCodes.Temperature1MinDateLogged.extract(cfg);
            case MTUInfoCode: return ObisCodes.MtuInfoCode.extract(cfg);
            case HourCounter: return ObisCodes.HourCounter.extract(cfg);
            case Volume1: return ObisCodes.Volume1.extract(cfg);
            case Volume2: return ObisCodes.Volume2.extract(cfg);
            case Volume1Reverse: return ObisCodes.Volume1Reverse.extract(cfg);
            case Volume1ExtraDigit: return ObisCodes.Volume1ExtraDigit.extract(cfg);
            case Energy1: return ObisCodes.Energy1.extract(cfg);
            case Energy1ExtraDigit: return ObisCodes.Energy1ExtraDigit.extract(cfg);
            case Energy2: return ObisCodes.Energy2.extract(cfg);
            case Energy3: return ObisCodes.Energy3.extract(cfg);
            case Energy3ExtraDigit: return ObisCodes.Energy3ExtraDigit.extract(cfg);
            case Energy4: return ObisCodes.Energy4.extract(cfg);
            case Energy5: return ObisCodes.Energy5.extract(cfg);
            case Energy6: return ObisCodes.Energy6.extract(cfg);
            case Energy7: return ObisCodes.Energy7.extract(cfg);
            case Energy8: return ObisCodes.Temperature1Max.extract(cfg);
            case Energy9: return ObisCodes.Temperature1Min.extract(cfg);
            case Energy10: return ObisCodes.Temperature2Max.extract(cfg);
            case Energy11: return ObisCodes.Temperature2Min.extract(cfg);
            case Energy12: return ObisCodes.Energy12.extract(cfg);
            case Energy13: return ObisCodes.Energy13.extract(cfg);
            case Energy14: return ObisCodes.Energy14.extract(cfg);
            case Energy15: return ObisCodes.Energy15.extract(cfg);
            case Energy16: return ObisCodes.Energy16.extract(cfg);
            // Input registers hold either volume or energy, so the unit decides. m3 gives the
            // volume code, while Wh, kWh and MWh all give the energy code. Any other unit, for
            // example GJ, gives an empty string, and a null unit throws NullPointerException.
            case InputA:
                switch (unit) {
                    case m3: return ObisCodes.InputAVolume.extract(cfg);
                    case Wh: return ObisCodes.InputAEnergy.extract(cfg);
                    case kWh: return ObisCodes.InputAEnergy.extract(cfg);
                    case MWh: return ObisCodes.InputAEnergy.extract(cfg);
                    default: return "";
                }
            // InputB, InputA2 and InputB2 repeat the InputA unit split, each with its own volume
            // and energy codes.
            case InputB:
                switch (unit) {
                    case m3: return ObisCodes.InputBVolume.extract(cfg);
                    case Wh: return ObisCodes.InputBEnergy.extract(cfg);
                    case kWh: return ObisCodes.InputBEnergy.extract(cfg);
                    case MWh: return ObisCodes.InputBEnergy.extract(cfg);
                    default: return "";
                }
            case TemperatureDifference1: return ObisCodes.TemperatureDifference1.extract(cfg);
            case InputA2:
                switch (unit) {
                    case m3: return ObisCodes.InputA2Volume.extract(cfg);
                    case Wh: return ObisCodes.InputA2Energy.extract(cfg);
                    case kWh: return ObisCodes.InputA2Energy.extract(cfg);
                    case MWh: return ObisCodes.InputA2Energy.extract(cfg);
                    default: return "";
                }
            case InputB2:
                switch (unit) {
                    case m3: return ObisCodes.InputB2Volume.extract(cfg);
                    case Wh: return ObisCodes.InputB2Energy.extract(cfg);
                    case kWh: return ObisCodes.InputB2Energy.extract(cfg);
                    case MWh: return ObisCodes.InputB2Energy.extract(cfg);
                    default: return "";
                }
            case AnalogueInput1: return ObisCodes.AcousticNoiseNonFiltered.extract(cfg);
            case AnalogueInput2: return ObisCodes.AnalogueInput2.extract(cfg);
            case Mass1: return ObisCodes.Mass1.extract(cfg);
            case Mass2: return ObisCodes.Mass2.extract(cfg);
            case Mass3: return ObisCodes.Mass3.extract(cfg);
            case Mass4: return ObisCodes.Mass4.extract(cfg);
            case CoefficientOfPerformance: return ObisCodes.CoefficientOfPerformance.extract(cfg);
            case Temperature5ReferenceOutletTemperature: return ObisCodes.Temperature5ReferenceOutletTemperature.extract(cfg);
            case InputBPower: return ObisCodes.InputBPower.extract(cfg);
            case Tariff2: return ObisCodes.Temperature2MinLogged.extract(cfg);
            case Tariff3: return ObisCodes.Temperature1MaxDate.extract(cfg);
            case Tariff4: return ObisCodes.Temperature1MinDate.extract(cfg);
            case Power1: return ObisCodes.Temperature2MaxDate.extract(cfg);
            case Power2: return ObisCodes.Temperature2MinDate.extract(cfg);
            case HeatAMinusWithDiscount: return ObisCodes.HeatAMinusWithDiscount.extract(cfg);
            case HeatAPluswithSurcharge: return ObisCodes.HeatAPlusWithSurcharge.extract(cfg);
            case Tariff2Logged: return ObisCodes.InfoCodesWaterInfoBits.extract(cfg);
            case Tariff3Logged: return ObisCodes.InfoColdEnvironment.extract(cfg);
            case Tariff4Logged: return ObisCodes.InfoWarmEnvironment.extract(cfg);
            case ValveStatus: return ObisCodes.ActualValveStatus.extract(cfg);
        }

        // Any register ID without a case returns an empty string, so callers get no code rather
        // than an exception.
        return "";
    }

    /**
     * Gives the display text of a unit, which mostly matches the enum name. Reactive units are
     * written in lower case, such as varh or kvar, and flow units gain a slash, so lh becomes l/h.
     * The times-ten units are spelled out, as in m3 x 10. Units without a case return an empty
     * string, and a null unit throws NullPointerException.
     */
    static String unitSymbol(Unit u) {
        switch (u) {
            case m3: return "m3";
            case Wh: return "Wh";
            case kWh: return "kWh";
            case MWh: return "MWh";
            case GWh: return "GWh";
            case J: return "J";
            case kJ: return "kJ";
            case MJ: return "MJ";
            case GJ: return "GJ";
            case cal: return "cal";
            case kcal: return "kcal";
            case Mcal: return "Mcal";
            case Gcal: return "Gcal";
            case VArh: return "varh";
            case kVArh: return "kvarh";
            case MVArh: return "Mvarh";
            case GVArh: return "Gvarh";
            case VAh: return "VAh";
            case kVAh: return "kVAh";
            case MVAh: return "MVAh";
            case GVAh: return "GVAh";
            case W: return "W";
            case kW: return "kW";
            case MW: return "MW";
            case GW: return "GW";
            case VAr: return "var";
            case kVAr: return "kvar";
            case MVAr: return "Mvar";
            case GVAr: return "Gvar";
            case VA: return "VA";
            case kVA: return "kVA";
            case MVA: return "MVA";
            case GVA: return "GVA";
            case V: return "V";
            case A: return "A";
            case kV: return "kV";
            case kA: return "kA";
            case C: return "C";
            case K: return "K";
            case l: return "l";
            case lh: return "l/h";
            case m3h: return "m3/h";
            case m3xC: return "m3xC";
            case ton: return "ton";
            case tonh: return "ton/h";
            case h: return "h";
            case bar: return "bar";
            case m3x10: return "m3 x 10";
            case tonx10: return "ton X 10";
            case GJx10: return "GJ * 10";
            case s: return "s";
            case ms: return "ms";
            case days: return "days";
            case RTCQ: return "RTC-Q";
            case impL: return "imp/L";
            case Limp: return "L/imp";
            case Hz: return "Hz";
            case Degree: return "Degree";
            case Percentage: return "%";
            case USgal: return "USgal";
            case USgalMin: return "USgal/min";
            case ft3: return "ft3";
            case degF: return "F";
            case mA: return "mA";
            case ImpGal: return "ImpGal";
            case ImpGalMin: return "ImpGal/min";
            case rh: return "%RH";
            case o2: return "%O2";
            case mPrS: return "m/s";
            case kJkg: return "kJ/kg";
            case pH: return "pH";
            case gKg: return "g/kg";
            case mAh: return "mAh";
            case ohm: return "ohm";
            default: return "";
        }
    }

    /**
     * The record fields are filled as follows. unit holds the unit symbol, and value holds the
     * register text as a number. rawValue holds the raw value as text, or the text for non-numeric
     * registers. scale holds the signed scale exponent, and obisCode holds the device code.
     */
    public static MeterRecord toRecord(KmpRegister register, DeviceType cfg) {
        MeterRecord record = new MeterRecord();
        record.unit = unitSymbol(register.unit);
        // BigDecimal throws NumberFormatException for text that is not a decimal number. Because
        // this runs before the type check, that exception leaves toRecord for numeric and
        // non-numeric registers alike.
        record.value = new BigDecimal(register.getText());
        if (register instanceof NumericRegister) {
            NumericRegister nRegister = (NumericRegister) register;
            // The raw value is the unscaled long reading, stored as its decimal text.
            record.rawValue = Long.toString(nRegister.getRawValue());
            // A negative scale flips the sign, so exponent 3 with the negative flag gives scale
            // -3.
            boolean isNeg = nRegister.getScale().isNegative();
            int val = nRegister.getScale().getExponent();
            record.scale = isNeg ? -val : val;
        } else {
            // Non-numeric registers store the same text in both value and rawValue.
            record.rawValue = register.getText();
        }

        // obisCode is an empty string when formatValue has no case for the register ID or, for
        // inputs, for the unit.
        record.obisCode = formatValue(register.registerId, register.unit, cfg);
        return record;
    }

    /**
     * Reads the register value as text in yyMMdd form and returns the start of the following day
     * in the default time zone. Text that fails to parse returns null instead of throwing.
     * SimpleDateFormat places the two-digit year within its century window, about 80 years back to
     * 20 years ahead of the current time.
     */
    public static Date parseDate(KmpRegister reg) {
        // String.valueOf turns an integer value into its digits with no separators, which is the
        // form the pattern expects.
        String dateString = String.valueOf(reg.getValue());
        // A new formatter is made for each call because a SimpleDateFormat instance holds parse
        // state and is not thread-safe, so concurrent calls stay separate.
        SimpleDateFormat format = new SimpleDateFormat("yyMMdd", Locale.US);
        try {
            Calendar c = Calendar.getInstance();
            c.setTime(format.parse(dateString));
            // Adding one day lets Calendar roll over month and year ends, so the last day of a
            // month yields the first day of the next.
            c.add(Calendar.DATE, 1);
            return c.getTime();
        } catch (ParseException e) {
            return null;
        }
    }
}
