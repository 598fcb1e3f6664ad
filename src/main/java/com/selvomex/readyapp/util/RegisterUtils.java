/*
 * Generates register readings with random values and persists them. A meter model name picks,
 * through registersByModel, a fixed list of OBIS code and unit pairs. createRegisterValues walks
 * that list and calls createRegisterValue once per entry. That call fills a RegisterValue, scales
 * it by register kind and saves it through the PersistenceManager. Info-code registers are also
 * saved to the MeterRepository cache and as an InfoCodeDb row. buildFlagsString and
 * randomFlagsString produce a decimal string of bit flags whose layout depends on the meter model.
 */
package com.selvomex.readyapp.util;

import com.selvomex.readyapp.cache.CachedMeter;
import com.selvomex.readyapp.cache.MeterRepository;
import com.selvomex.readyapp.db.PersistenceManager;
import com.selvomex.readyapp.db.model.InfoCodeDb;
import com.selvomex.readyapp.db.model.MeterOrderStatus;
import com.selvomex.readyapp.db.model.RegisterValue;

import app.telegram.decode.DeviceType;
import f.b.b.match.ObisCodes;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class RegisterUtils {

    /**
     * Each register table pairs an OBIS code, resolved for one DeviceType, with a unit string, and
     * an empty unit means none is stored. Array order is the order in which createRegisterValues
     * creates the rows.
     */
    public final static RegisterDef[] pressureRegisters = {
            new RegisterDef(ObisCodes.PeakPower.extract(DeviceType.PressureMeter), "bar"),
            new RegisterDef(ObisCodes.PressureMaximum.extract(DeviceType.PressureMeter), "bar"),
            new RegisterDef(ObisCodes.PressureAverage.extract(DeviceType.PressureMeter), "bar"),
            new RegisterDef(ObisCodes.Tariff4.extract(DeviceType.PressureMeter), ""),
            new RegisterDef(ObisCodes.Power1.extract(DeviceType.PressureMeter), ""),
            new RegisterDef(ObisCodes.Temperature1MaxLogged.extract(DeviceType.PressureMeter), ""),
            new RegisterDef(ObisCodes.HourCounter.extract(DeviceType.PressureMeter), "h")
    };

    public final static RegisterDef[] coldWaterRegisters = {
            new RegisterDef(ObisCodes.Volume1.extract(DeviceType.ColdWaterMeter), "m3"),
            new RegisterDef(ObisCodes.LoggedVolume1.extract(DeviceType.ColdWaterMeter), "m3"),
            new RegisterDef(ObisCodes.Temperature1MaxLogged.extract(DeviceType.ColdWaterMeter), ""),
            new RegisterDef(ObisCodes.HourCounter.extract(DeviceType.ColdWaterMeter), "h")
    };
    /**
     * This table is the same as coldWaterRegisters except that the second entry is a logged max
     * flow in m3/h instead of a logged volume.
     */
    public final static RegisterDef[] coldWaterMaxFlowRegisters = {
            new RegisterDef(ObisCodes.Volume1.extract(DeviceType.ColdWaterMeter), "m3"),
            new RegisterDef(ObisCodes.MaxFlow1Logged.extract(DeviceType.ColdWaterMeter), "m3/h"),
            new RegisterDef(ObisCodes.Temperature1MaxLogged.extract(DeviceType.ColdWaterMeter), ""),
            new RegisterDef(ObisCodes.HourCounter.extract(DeviceType.ColdWaterMeter), "h")
    };

    /**
     * These are cold-water registers reported in US gallons; only the unit strings differ from
     * coldWaterRegisters.
     */
    public final static RegisterDef[] usGallonRegisters = {
            new RegisterDef(ObisCodes.Volume1.extract(DeviceType.ColdWaterMeter), "USgal"),
            new RegisterDef(ObisCodes.LoggedVolume1.extract(DeviceType.ColdWaterMeter), "USgal"),
            new RegisterDef(ObisCodes.Temperature1MaxLogged.extract(DeviceType.ColdWaterMeter), ""),
            new RegisterDef(ObisCodes.HourCounter.extract(DeviceType.ColdWaterMeter), "h")
    };

    public final static RegisterDef[] usGallonMaxFlowRegisters = {
            new RegisterDef(ObisCodes.Volume1.extract(DeviceType.ColdWaterMeter), "USgal"),
            new RegisterDef(ObisCodes.MaxFlow1Logged.extract(DeviceType.ColdWaterMeter), "USgal/min"),
            new RegisterDef(ObisCodes.Temperature1MaxLogged.extract(DeviceType.ColdWaterMeter), ""),
            new RegisterDef(ObisCodes.HourCounter.extract(DeviceType.ColdWaterMeter), "h")
    };

    /**
     * Units here are stored exactly as listed, even where a unit does not match the register name,
     * because createRegisterValue copies the unit into both unit and originUnit unchanged.
     */
    public final static RegisterDef[] heatRegisters = {
            new RegisterDef(ObisCodes.Energy1.extract(DeviceType.HeatMeter), "Wh"),
            new RegisterDef(ObisCodes.Temperature1Max.extract(DeviceType.HeatMeter), "m3xC"),
            new RegisterDef(ObisCodes.Temperature1Min.extract(DeviceType.HeatMeter), "m3xC"),
            new RegisterDef(ObisCodes.Volume1.extract(DeviceType.HeatMeter), "m3"),
            new RegisterDef(ObisCodes.InputAVolume.extract(DeviceType.HeatMeter), "m3"),
            new RegisterDef(ObisCodes.InputBVolume.extract(DeviceType.HeatMeter), "m3"),
            new RegisterDef(ObisCodes.Temperature1MaxLogged.extract(DeviceType.HeatMeter), ""),
            new RegisterDef(ObisCodes.Date.extract(DeviceType.HeatMeter), ""),
            new RegisterDef(ObisCodes.Energy10.extract(DeviceType.HeatMeter), ""),
            new RegisterDef(ObisCodes.LoggedEnergy1.extract(DeviceType.HeatMeter), "Wh"),
            new RegisterDef(ObisCodes.LoggedVolume1.extract(DeviceType.HeatMeter), "m3"),
            new RegisterDef(ObisCodes.LoggedInputAVolume.extract(DeviceType.HeatMeter), "m3"),
            new RegisterDef(ObisCodes.LoggedInputBVolume.extract(DeviceType.HeatMeter), "m3"),
            new RegisterDef(ObisCodes.Flow1.extract(DeviceType.HeatMeter), "m3/h"),
            new RegisterDef(ObisCodes.Temperature1.extract(DeviceType.HeatMeter), "C"),
            new RegisterDef(ObisCodes.Temperature2.extract(DeviceType.HeatMeter), "C"),
            new RegisterDef(ObisCodes.Temperature1MinLogged.extract(DeviceType.HeatMeter), "W"),
            new RegisterDef(ObisCodes.HourCounter.extract(DeviceType.HeatMeter), "h")
    };

    /**
     * This table parallels heatRegisters, but uses Energy3 and LoggedEnergy3 resolved for the
     * cooling inlet device type, and it has no Temperature1MinLogged entry.
     */
    public final static RegisterDef[] coolingRegisters = {
            new RegisterDef(ObisCodes.Energy3.extract(DeviceType.CoolingMeterInlet), "Wh"),
            new RegisterDef(ObisCodes.Temperature1Max.extract(DeviceType.CoolingMeterInlet), "m3xC"),
            new RegisterDef(ObisCodes.Temperature1Min.extract(DeviceType.CoolingMeterInlet), "m3xC"),
            new RegisterDef(ObisCodes.Volume1.extract(DeviceType.CoolingMeterInlet), "m3"),
            new RegisterDef(ObisCodes.InputAVolume.extract(DeviceType.CoolingMeterInlet), "m3"),
            new RegisterDef(ObisCodes.InputBVolume.extract(DeviceType.CoolingMeterInlet), "m3"),
            new RegisterDef(ObisCodes.Temperature1MaxLogged.extract(DeviceType.CoolingMeterInlet), ""),
            new RegisterDef(ObisCodes.Date.extract(DeviceType.CoolingMeterInlet), ""),
            new RegisterDef(ObisCodes.Energy10.extract(DeviceType.CoolingMeterInlet), ""),
            new RegisterDef(ObisCodes.LoggedEnergy3.extract(DeviceType.CoolingMeterInlet), "Wh"),
            new RegisterDef(ObisCodes.LoggedVolume1.extract(DeviceType.CoolingMeterInlet), "m3"),
            new RegisterDef(ObisCodes.LoggedInputAVolume.extract(DeviceType.CoolingMeterInlet), "m3"),
            new RegisterDef(ObisCodes.LoggedInputBVolume.extract(DeviceType.CoolingMeterInlet), "m3"),
            new RegisterDef(ObisCodes.Flow1.extract(DeviceType.CoolingMeterInlet), "m3/h"),
            new RegisterDef(ObisCodes.Temperature1.extract(DeviceType.CoolingMeterInlet), "C"),
            new RegisterDef(ObisCodes.Temperature2.extract(DeviceType.CoolingMeterInlet), "C"),
            new RegisterDef(ObisCodes.HourCounter.extract(DeviceType.CoolingMeterInlet), "h")
    };

    /**
     * This table holds both the heat registers (Energy1) and the cooling registers (Energy3),
     * resolved for the combined device type.
     */
    public final static RegisterDef[] heatCoolingRegisters = {
            new RegisterDef(ObisCodes.Energy1.extract(DeviceType.CombinedHeatCoolingMeter), "Wh"),
            new RegisterDef(ObisCodes.Energy3.extract(DeviceType.CombinedHeatCoolingMeter), "Wh"),
            new RegisterDef(ObisCodes.Temperature1Max.extract(DeviceType.CombinedHeatCoolingMeter), "m3xC"),
            new RegisterDef(ObisCodes.Temperature1Min.extract(DeviceType.CombinedHeatCoolingMeter), "m3xC"),
            new RegisterDef(ObisCodes.Volume1.extract(DeviceType.CombinedHeatCoolingMeter), "m3"),
            new RegisterDef(ObisCodes.InputAVolume.extract(DeviceType.CombinedHeatCoolingMeter), "m3"),
            new RegisterDef(ObisCodes.InputBVolume.extract(DeviceType.CombinedHeatCoolingMeter), "m3"),
            new RegisterDef(ObisCodes.Temperature1MaxLogged.extract(DeviceType.CombinedHeatCoolingMeter), ""),
            new RegisterDef(ObisCodes.Date.extract(DeviceType.CombinedHeatCoolingMeter), ""),
            new RegisterDef(ObisCodes.Energy10.extract(DeviceType.CombinedHeatCoolingMeter), ""),
            new RegisterDef(ObisCodes.LoggedEnergy1.extract(DeviceType.CombinedHeatCoolingMeter), "Wh"),
            new RegisterDef(ObisCodes.LoggedEnergy3.extract(DeviceType.CombinedHeatCoolingMeter), "Wh"),
            new RegisterDef(ObisCodes.LoggedVolume1.extract(DeviceType.CombinedHeatCoolingMeter), "m3"),
            new RegisterDef(ObisCodes.LoggedInputAVolume.extract(DeviceType.CombinedHeatCoolingMeter), "m3"),
            new RegisterDef(ObisCodes.LoggedInputBVolume.extract(DeviceType.CombinedHeatCoolingMeter), "m3"),
            new RegisterDef(ObisCodes.Flow1.extract(DeviceType.CombinedHeatCoolingMeter), "m3/h"),
            new RegisterDef(ObisCodes.Temperature1.extract(DeviceType.CombinedHeatCoolingMeter), "C"),
            new RegisterDef(ObisCodes.Temperature2.extract(DeviceType.CombinedHeatCoolingMeter), "C"),
            new RegisterDef(ObisCodes.HourCounter.extract(DeviceType.CombinedHeatCoolingMeter), "h")
    };

    /**
     * Lookup is by exact, case-sensitive model name, and a miss makes createRegisterValues fall
     * back to coldWaterRegisters. The map is a mutable anonymous HashMap subclass, so puts
     * elsewhere change the lookup for every caller.
     */
    public final static Map<String, RegisterDef[]> registersByModel = new HashMap<String, RegisterDef[]>() {{
        put("FlowIQ2100 US", usGallonRegisters);
        put("FlowIQ2100 US (MaxFlow)", usGallonMaxFlowRegisters);
        put("Multical 21", coldWaterRegisters);
        put("Multical 21 (MaxFlow)", coldWaterMaxFlowRegisters);
        put("Multical 402 Heat", heatRegisters);
        put("Multical 601 Cooling", coolingRegisters);
        put("SVM S6 HeatCooling", heatCoolingRegisters);
        put("Selvomex Pressure Meter", pressureRegisters);
    }};

    /**
     * Picks the value source from the OBIS code. An info-code register parses infoCodeString as a
     * decimal integer, so a null string throws NullPointerException and a non-numeric one throws
     * NumberFormatException. Any other register gets a random integer in 0..999999. Both use the
     * order status's readTime.
     */
    public static RegisterValue createRegisterValue(PersistenceManager persistenceManager, MeterRepository cache, MeterOrderStatus meterOrderStatus, String obisCode, String unit, String infoCodeString) throws SQLException {
        if (ObisCodes.isInfoCode(obisCode)) {
            return createRegisterValue(persistenceManager, cache, meterOrderStatus, obisCode, unit, new BigInteger(infoCodeString), meterOrderStatus.readTime, 10);
        } else {
            return createRegisterValue(persistenceManager, cache, meterOrderStatus, obisCode, unit, new BigInteger(String.valueOf(new Random().nextInt(1000000))), meterOrderStatus.readTime, 11);
        }
    }

    /**
     * Builds, persists and returns one RegisterValue. Scaling depends on the register kind: hour
     * counters keep originValue as a whole number, info codes are stored with no decimals, and
     * everything else is divided by 1000. The RegisterValue row is created last, after any
     * info-code writes.
     */
    public static RegisterValue createRegisterValue(PersistenceManager persistenceManager, MeterRepository repository, MeterOrderStatus meterOrderStatus, String obisCode, String unit, BigInteger originValue, Date readTime, int originScale) throws SQLException {
        RegisterValue registerValue = new RegisterValue();
        registerValue.obisCode = obisCode;
        registerValue.unit = unit;
        registerValue.originUnit = unit;
        // For the hour counter, originValue 4321 gives value 4321 and originScale 0.
        if (ObisCodes.HourCounter.matches(obisCode)) {
            registerValue.value = new BigDecimal(originValue, 0);
            registerValue.originValue = "" + originValue.longValue();
            registerValue.originScale = 0;
        } else if (ObisCodes.isInfoCode(obisCode)) {
            registerValue.value = new BigDecimal(originValue, 0); // info codes represented with no decimals
            // Update cache
            CachedMeter cachedMeter = repository.getMeterById(meterOrderStatus.meterId);
            InfoCodeDb cacheInfoCode = new InfoCodeDb();

            // intValueExact throws ArithmeticException when the parsed code is outside the int
            // range, before anything is saved.
            cacheInfoCode.infoCode = String.valueOf(registerValue.value.intValueExact());
            cacheInfoCode.obisCode = registerValue.obisCode;
            cacheInfoCode.readTime = readTime;
            repository.saveInfoCode(cacheInfoCode, cachedMeter);

            // Update db
            InfoCodeDb infoCode = new InfoCodeDb();
            // The row id is set to the meter id, so repeated info codes for the same meter target
            // the same id through createOrUpdate.
            infoCode.id = cachedMeter.meterId;
            infoCode.orderExecutionId = meterOrderStatus.orderExecution.id;
            infoCode.infoCode = String.valueOf(registerValue.value.intValueExact());
            infoCode.obisCode = registerValue.obisCode;
            infoCode.readTime = readTime;
            persistenceManager.getTypedDao(InfoCodeDb.class).createOrUpdate(infoCode);
        } else {
            // The unscaled value is read as thousandths: a random 123456 becomes 123.456 with
            // originScale -3, so random values span 0.000 to 999.999.
            registerValue.value = new BigDecimal(originValue, 3); // Assume 3 decimal places.
            registerValue.originValue = "" + originValue.longValue();
            registerValue.originScale = -3;
        }
        registerValue.readTime = DateUtils.formatTimestamp(readTime);
        registerValue.meterOrderStatus = meterOrderStatus;
        persistenceManager.getTypedDao(RegisterValue.class).create(registerValue);
        return registerValue;
    }

    /**
     * Creates and saves one RegisterValue per register defined for the model, in table order. A
     * null or unknown model name uses coldWaterRegisters, since HashMap.containsKey accepts null.
     * The same infoCode string is used for every info-code register. If a call throws partway
     * through, rows created earlier stay persisted.
     */
    public static List<RegisterValue> createRegisterValues(String deviceModelName, PersistenceManager persistenceManager, MeterRepository cache, MeterOrderStatus meterOrderStatus, String infoCode) throws SQLException {
        RegisterDef[] registers = null;
        if (registersByModel.containsKey(deviceModelName)) {
            registers = registersByModel.get(deviceModelName);
        } else {
            registers = coldWaterRegisters;
        }
        List<RegisterValue> registerValues = new ArrayList<>(registers.length);
        for (RegisterDef def : registers) {
            RegisterValue registerValue = createRegisterValue(persistenceManager, cache, meterOrderStatus, def.obisCode, def.unit, infoCode);
            registerValues.add(registerValue);
        }
        return registerValues;
    }

    /**
     * Sums the bit values of the selected conditions into a decimal string. maxFlow sets every bit
     * the model's layout supports. Multical 62 and 602, matched case-insensitively, use bits
     * 0x4000, 0x100 and 0x200 and ignore badBattery. Every other model, including null, uses the
     * low bits 0x1 to 0x8.
     */
    public static String buildFlagsString(String meterModel, boolean maxFlow, boolean coolingSet, boolean coldWater, boolean airPoorQuality, boolean badBattery) {
        int flags = 0;
        if (meterModel != null && (meterModel.equalsIgnoreCase("MULTICAL 62") || meterModel.equalsIgnoreCase("MULTICAL 602"))) {
            if (maxFlow || coolingSet) {
                // For a Multical 602 with maxFlow set, the sum is 0x4000 + 0x100 + 0x200 = 17152,
                // returned as "17152".
                flags += 0x4000;
            }
            if (maxFlow || coldWater) {
                flags += 0x100;
            }
            if (maxFlow || airPoorQuality) {
                flags += 0x200;
            }
            // some settings not in use on 602
        } else {
            // For other models with maxFlow set, the sum is 1 + 2 + 4 + 8 = "15"; with only
            // coolingSet it is "2".
            if (maxFlow || badBattery) {
                flags += 0x1;
            }
            if (maxFlow || coolingSet) {
                flags += 0x2;
            }
            if (maxFlow || coldWater) {
                flags += 0x4;
            }
            if (maxFlow || airPoorQuality) {
                flags += 0x8;
            }
        }
        return String.valueOf(flags);
    }

    /**
     * Returns one of nine fixed flag combinations, or "0". Case 0 alone already sets every bit, so
     * cases 5 to 8 give the same string. On Multical 62 or 602, case 4 also gives "0".
     */
    public static String randomFlagsString(String deviceModel, Random random) {
        // nextInt(17) yields 0 to 16, so the eight values 9 to 16 fall to default, and "0" comes
        // out at least 8 times in 17.
        switch (random.nextInt(17)) {
            case 0:
                return RegisterUtils.buildFlagsString(deviceModel, true, false, false, false, false);
            case 1:
                return RegisterUtils.buildFlagsString(deviceModel, false, true, false, false, false);
            case 2:
                return RegisterUtils.buildFlagsString(deviceModel, false, false, true, false, false);
            case 3:
                return RegisterUtils.buildFlagsString(deviceModel, false, false, false, true, false);
            case 4:
                return RegisterUtils.buildFlagsString(deviceModel, false, false, false, false, true);
            case 5:
                return RegisterUtils.buildFlagsString(deviceModel, true, true, false, false, false);
            case 6:
                return RegisterUtils.buildFlagsString(deviceModel, true, true, true, false, false);
            case 7:
                return RegisterUtils.buildFlagsString(deviceModel, true, true, true, true, false);
            case 8:
                return RegisterUtils.buildFlagsString(deviceModel, true, true, true, true, true);
            default:
                return "0";
        }
    }

    /**
     * Holds an immutable-by-convention pair of OBIS code and unit. The fields are package-private
     * and are read directly by createRegisterValues.
     */
    public static class RegisterDef {
        String unit;
        String obisCode;

        public RegisterDef(String obisCode, String unit) {
            this.obisCode = obisCode;
            this.unit = unit;
        }
    }
}
