/*
 * Turns a meter's numeric alarm setting into lists of alarm entries, reading the bits by a layout
 * that depends on the meter model. The public constructor stores the model and checks the setting
 * string with validateSetting. It then parses the string as a long, narrows it to an int and
 * passes it to parseFlagsForModel, which hands it to exactly one per-model method. Each per-model
 * method tests fixed bit masks and appends one InfoCodeEntry to alarms per set bit, in the order
 * the masks are tested. Only the FlowIQ layout also fills durationAlarms, and all parsing finishes
 * inside the constructor, so the getters can be read right after construction.
 */
package app.meter.alarm;

import app.devices.MeterModel;
import java.util.ArrayList;
import java.util.List;

public class MeterAlarmParser {
    /**
     * One entry per recognised set flag. For most models the entry's numeric value equals the mask
     * that matched.
     */
    protected ArrayList<InfoCodeEntry> alarms = new ArrayList<>();
    /**
     * Filled only by parseFlowIqFlags. Each entry holds a 3-bit duration code (1 to 7) and its
     * ElapsedTimeRange, not a bit mask.
     */
    protected ArrayList<InfoCodeEntry> durationAlarms = new ArrayList<>();
    protected MeterModel model;
    /**
     * Set by validateSetting, and set to false again when parseFlagsForModel meets a model that no
     * case lists.
     */
    protected boolean valid;

    /**
     * Reached only through this() from the public constructor; both lists are already initialised
     * by their field declarations.
     */
    private MeterAlarmParser() { }

    /**
     * The whole value equal to 15 means tamper and ends parsing, so no burst, leak, reverse or dry
     * entries are added. Otherwise bits 0 to 3 are the current alarm flags and bits 4 to 15 hold
     * four 3-bit durations. Example: 0x2008 has bit 3 set, giving a Burst alarm, and (0x2008 >>
     * 13) & 7 = 1, giving a Burst duration of Hours_1_8.
     */
    private void parseFlowIqFlags(int flags) {
        // This is an equality test, not a mask. For 31, bits 0 to 3 are all set but bit 4 is too,
        // so it is not tamper: it yields four alarms plus a Dry duration with code 1.
        if (flags == 15) {
            alarms.add(new InfoCodeEntry(15, InfoCode.MeterHasBeenTamperedWith, AlarmType.MeterHasBeenTamperedWith));
            return;
        }

        // 3-bit duration codes for burst, leak, reverse and dry
        int burst = (flags >> 13) & 7;
        // The fields do not overlap: burst uses bits 13 to 15, leak 10 to 12, reverse 7 to 9 and
        // dry 4 to 6. Bits 0 to 3 stay free for the single flags tested below.
        int leak = (flags >> 10) & 7;
        int reverse = (flags >> 7) & 7;
        int dry = (flags >> 4) & 7;

        // The flag bits and the duration fields are read independently. A current alarm can appear
        // without a duration entry, and a duration can appear without a current alarm.
        if ((flags & 8) > 0) {
            alarms.add(new InfoCodeEntry(8, InfoCode.Burst, AlarmType.Burst));
        }

        if ((flags & 4) > 0) {
            alarms.add(new InfoCodeEntry(4, InfoCode.Leak, AlarmType.Leak));
        }

        if ((flags & 2) > 0) {
            alarms.add(new InfoCodeEntry(2, InfoCode.Reverse, AlarmType.Reverse));
        }

        if ((flags & 1) > 0) {
            alarms.add(new InfoCodeEntry(1, InfoCode.Dry, AlarmType.Dry));
        }

        int sum = burst + leak + reverse + dry;
        if (alarms.size() == 0 && sum != 0) {
            // error
        }

        // A duration entry is added only for a non-zero code, so durationFromCode gets only 1 to 7
        // here and never returns Unknown from this path.
        if (burst > 0) {
            durationAlarms.add(new InfoCodeEntry(burst, InfoCode.Burst, AlarmType.Burst, durationFromCode(burst)));
        }

        if (leak > 0) {
            durationAlarms.add(new InfoCodeEntry(leak, InfoCode.Leak, AlarmType.Leak, durationFromCode(leak)));
        }

        if (reverse > 0) {
            durationAlarms.add(new InfoCodeEntry(reverse, InfoCode.Reverse, AlarmType.Reverse, durationFromCode(reverse)));
        }

        if (dry > 0) {
            durationAlarms.add(new InfoCodeEntry(dry, InfoCode.Dry, AlarmType.Dry, durationFromCode(dry)));
        }

    }

    /**
     * Tests bits 0 to 5 and bit 7. Bit 6 and anything above bit 7 add no entry.
     */
    private void parseMultical302Flags(int flags) {
        if ((flags & 1) != 0) {
            alarms.add(new InfoCodeEntry(1, InfoCode.SupplyVoltageInterrupted, AlarmType.SupplyVoltageInterrupted));
        }

        if ((flags & 2) != 0) {
            alarms.add(new InfoCodeEntry(2, InfoCode.FlowSensorWrongFlowDirection, AlarmType.FlowSensorWrongFlowDirection));
        }

        if ((flags & 4) != 0) {
            alarms.add(new InfoCodeEntry(4, InfoCode.TemperatureSensorT2OutsideMeasuringRange, AlarmType.TemperatureSensorT2OutsideMeasuringRange));
        }

        if ((flags & 8) != 0) {
            alarms.add(new InfoCodeEntry(8, InfoCode.TemperatureSensorT1OutsideMeasuringRange, AlarmType.TemperatureSensorT1OutsideMeasuringRange));
        }

        if ((flags & 0x10) != 0) {
            alarms.add(new InfoCodeEntry(16, InfoCode.FlowSensorWeakSignal, AlarmType.FlowSensorWeakSignal));
        }

        if ((flags & 0x20) != 0) {
            alarms.add(new InfoCodeEntry(32, InfoCode.TemperatureSensorReversedPolarity, AlarmType.TemperatureSensorReversedPolarity));
        }

        if ((flags & 0x80) != 0) {
            alarms.add(new InfoCodeEntry(128, InfoCode.SupplyVoltageTooLow, AlarmType.SupplyVoltageTooLow));
        }
    }

    /**
     * Tests bits 1, 2, 3, 4 and 7. Bit 0 has no entry in this layout.
     */
    private void parseMultical401Flags(int flags) {
        if ((flags & 2) != 0) {
            alarms.add(new InfoCodeEntry(2, InfoCode.WaterFlowBelowCutOffFor48Hours, AlarmType.WaterFlowBelowCutOffFor48Hours));
        }

        if ((flags & 4) != 0) {
            alarms.add(new InfoCodeEntry(4, InfoCode.ReturnSensorOutsideRange0To165, AlarmType.ReturnSensorOutsideRange0To165));
        }

        if ((flags & 8) != 0) {
            alarms.add(new InfoCodeEntry(8, InfoCode.FlowSensorOutsideRange0To165, AlarmType.FlowSensorOutsideRange0To165));
        }

        if ((flags & 0x10) != 0) {
            alarms.add(new InfoCodeEntry(16, InfoCode.AirInFlowSensor, AlarmType.AirInFlowSensor));
        }

        if ((flags & 0x80) != 0) {
            alarms.add(new InfoCodeEntry(128, InfoCode.BatteryReplacement12YearsAfterReset, AlarmType.BatteryReplacement12YearsAfterReset));
        }
    }

    /**
     * Uses the same InfoCodes as the 302 layout for the low bits. Weak signal and wrong flow
     * direction sit at bits 12 and 14 here, not bits 4 and 1.
     */
    private void parseMultical402Flags(int flags) {
        if ((flags & 1) != 0) {
            alarms.add(new InfoCodeEntry(1, InfoCode.SupplyVoltageInterrupted, AlarmType.SupplyVoltageInterrupted));
        }

        if ((flags & 4) != 0) {
            alarms.add(new InfoCodeEntry(4, InfoCode.TemperatureSensorT2OutsideMeasuringRange, AlarmType.TemperatureSensorT2OutsideMeasuringRange));
        }

        if ((flags & 8) != 0) {
            alarms.add(new InfoCodeEntry(8, InfoCode.TemperatureSensorT1OutsideMeasuringRange, AlarmType.TemperatureSensorT1OutsideMeasuringRange));
        }

        if ((flags & 0x1000) != 0) {
            alarms.add(new InfoCodeEntry(4096, InfoCode.FlowSensorWeakSignal, AlarmType.FlowSensorWeakSignal));
        }

        if ((flags & 0x4000) != 0) {
            alarms.add(new InfoCodeEntry(16384, InfoCode.FlowSensorWrongFlowDirection, AlarmType.FlowSensorWrongFlowDirection));
        }
    }

    /**
     * Only bits 4 and 7 are tested, with the same codes the 401 layout gives those bits.
     */
    private void parseMultical41Flags(int flags) {
        if ((flags & 0x10) != 0) {
            alarms.add(new InfoCodeEntry(16, InfoCode.AirInFlowSensor, AlarmType.AirInFlowSensor));
        }

        if ((flags & 0x80) != 0) {
            alarms.add(new InfoCodeEntry(128, InfoCode.BatteryReplacement12YearsAfterReset, AlarmType.BatteryReplacement12YearsAfterReset));
        }
    }

    /**
     * Tests every bit from 0 to 15 except bit 1. Each bit maps to one flow-meter or temperature
     * condition.
     */
    private void parseMultical601Flags(int flags) {
        if ((flags & 1) != 0) {
            alarms.add(new InfoCodeEntry(1, InfoCode.SupplyVoltageInterrupted, AlarmType.SupplyVoltageInterrupted));
        }

        if ((flags & 4) != 0) {
            alarms.add(new InfoCodeEntry(4, InfoCode.TemperatureSensorT2OutsideMeasuringRange, AlarmType.TemperatureSensorT2OutsideMeasuringRange));
        }

        if ((flags & 8) != 0) {
            alarms.add(new InfoCodeEntry(8, InfoCode.TemperatureSensorT1OutsideMeasuringRange, AlarmType.TemperatureSensorT1OutsideMeasuringRange));
        }

        if ((flags & 0x10) != 0) {
            alarms.add(new InfoCodeEntry(16, InfoCode.FlowMeterV1CommunicationError, AlarmType.FlowMeterV1CommunicationError));
        }

        if ((flags & 0x20) != 0) {
            alarms.add(new InfoCodeEntry(32, InfoCode.TemperatureSensorT3OutsideMeasuringRange, AlarmType.TemperatureSensorT3OutsideMeasuringRange));
        }

        if ((flags & 0x40) != 0) {
            alarms.add(new InfoCodeEntry(64, InfoCode.LeakInColdWaterSystem, AlarmType.LeakInColdWaterSystem));
        }

        if ((flags & 0x80) != 0) {
            alarms.add(new InfoCodeEntry(128, InfoCode.FlowMeterV2WrongPulseFigure, AlarmType.FlowMeterV2WrongPulseFigure));
        }

        if ((flags & 0x100) != 0) {
            alarms.add(new InfoCodeEntry(256, InfoCode.LeakInHeatingSystem, AlarmType.LeakInHeatingSystem));
        }

        if ((flags & 0x200) != 0) {
            alarms.add(new InfoCodeEntry(512, InfoCode.BurstInHeatingSystem, AlarmType.BurstInHeatingSystem));
        }

        if ((flags & 0x400) != 0) {
            alarms.add(new InfoCodeEntry(1024, InfoCode.FlowMeterV2CommunicationError, AlarmType.FlowMeterV2CommunicationError));
        }

        if ((flags & 0x800) != 0) {
            alarms.add(new InfoCodeEntry(2048, InfoCode.FlowMeterV1WrongPulseFigure, AlarmType.FlowMeterV1WrongPulseFigure));
        }

        if ((flags & 0x1000) != 0) {
            alarms.add(new InfoCodeEntry(4096, InfoCode.FlowMeterV1SignalTooWeak, AlarmType.FlowMeterV1SignalTooWeak));
        }

        if ((flags & 0x2000) != 0) {
            alarms.add(new InfoCodeEntry(8192, InfoCode.FlowMeterV2SignalTooWeak, AlarmType.FlowMeterV2SignalTooWeak));
        }

        if ((flags & 0x4000) != 0) {
            alarms.add(new InfoCodeEntry(16384, InfoCode.FlowMeterV1WrongFlowDirection, AlarmType.FlowMeterV1WrongFlowDirection));
        }

        if ((flags & 0x8000) != 0) {
            alarms.add(new InfoCodeEntry(32768, InfoCode.FlowMeterV2WrongFlowDirection, AlarmType.FlowMeterV2WrongFlowDirection));
        }
    }

    /**
     * Uses the same masks, values and codes as parseMultical601Flags, so a given flags value
     * yields the same entries for either layout.
     */
    private void parseMultical602Flags(int flags) {
        if ((flags & 1) != 0) {
            alarms.add(new InfoCodeEntry(1, InfoCode.SupplyVoltageInterrupted, AlarmType.SupplyVoltageInterrupted));
        }

        if ((flags & 4) != 0) {
            alarms.add(new InfoCodeEntry(4, InfoCode.TemperatureSensorT2OutsideMeasuringRange, AlarmType.TemperatureSensorT2OutsideMeasuringRange));
        }

        if ((flags & 8) != 0) {
            alarms.add(new InfoCodeEntry(8, InfoCode.TemperatureSensorT1OutsideMeasuringRange, AlarmType.TemperatureSensorT1OutsideMeasuringRange));
        }

        if ((flags & 0x10) != 0) {
            alarms.add(new InfoCodeEntry(16, InfoCode.FlowMeterV1CommunicationError, AlarmType.FlowMeterV1CommunicationError));
        }

        if ((flags & 0x20) != 0) {
            alarms.add(new InfoCodeEntry(32, InfoCode.TemperatureSensorT3OutsideMeasuringRange, AlarmType.TemperatureSensorT3OutsideMeasuringRange));
        }

        if ((flags & 0x40) != 0) {
            alarms.add(new InfoCodeEntry(64, InfoCode.LeakInColdWaterSystem, AlarmType.LeakInColdWaterSystem));
        }

        if ((flags & 0x80) != 0) {
            alarms.add(new InfoCodeEntry(128, InfoCode.FlowMeterV2WrongPulseFigure, AlarmType.FlowMeterV2WrongPulseFigure));
        }

        if ((flags & 0x100) != 0) {
            alarms.add(new InfoCodeEntry(256, InfoCode.LeakInHeatingSystem, AlarmType.LeakInHeatingSystem));
        }

        if ((flags & 0x200) != 0) {
            alarms.add(new InfoCodeEntry(512, InfoCode.BurstInHeatingSystem, AlarmType.BurstInHeatingSystem));
        }

        if ((flags & 0x400) != 0) {
            alarms.add(new InfoCodeEntry(1024, InfoCode.FlowMeterV2CommunicationError, AlarmType.FlowMeterV2CommunicationError));
        }

        if ((flags & 0x800) != 0) {
            alarms.add(new InfoCodeEntry(2048, InfoCode.FlowMeterV1WrongPulseFigure, AlarmType.FlowMeterV1WrongPulseFigure));
        }

        if ((flags & 0x1000) != 0) {
            alarms.add(new InfoCodeEntry(4096, InfoCode.FlowMeterV1SignalTooWeak, AlarmType.FlowMeterV1SignalTooWeak));
        }

        if ((flags & 0x2000) != 0) {
            alarms.add(new InfoCodeEntry(8192, InfoCode.FlowMeterV2SignalTooWeak, AlarmType.FlowMeterV2SignalTooWeak));
        }

        if ((flags & 0x4000) != 0) {
            alarms.add(new InfoCodeEntry(16384, InfoCode.FlowMeterV1WrongFlowDirection, AlarmType.FlowMeterV1WrongFlowDirection));
        }

        if ((flags & 0x8000) != 0) {
            alarms.add(new InfoCodeEntry(32768, InfoCode.FlowMeterV2WrongFlowDirection, AlarmType.FlowMeterV2WrongFlowDirection));
        }
    }

    /**
     * Tests only bits 0, 4, 11, 12 and 14, the supply and flow meter V1 bits of the 601 layout.
     */
    private void parseMultical61Flags(int flags) {
        if ((flags & 1) != 0) {
            alarms.add(new InfoCodeEntry(1, InfoCode.SupplyVoltageInterrupted, AlarmType.SupplyVoltageInterrupted));
        }

        if ((flags & 0x10) != 0) {
            alarms.add(new InfoCodeEntry(16, InfoCode.FlowMeterV1CommunicationError, AlarmType.FlowMeterV1CommunicationError));
        }

        if ((flags & 0x800) != 0) {
            alarms.add(new InfoCodeEntry(2048, InfoCode.FlowMeterV1WrongPulseFigure, AlarmType.FlowMeterV1WrongPulseFigure));
        }

        if ((flags & 0x1000) != 0) {
            alarms.add(new InfoCodeEntry(4096, InfoCode.FlowMeterV1SignalTooWeak, AlarmType.FlowMeterV1SignalTooWeak));
        }

        if ((flags & 0x4000) != 0) {
            alarms.add(new InfoCodeEntry(16384, InfoCode.FlowMeterV1WrongFlowDirection, AlarmType.FlowMeterV1WrongFlowDirection));
        }
    }

    private void parseMultical801Flags(int flags) {
        // Same as MC 601 + alarm from external unit
        if ((flags & 1) != 0) {
            alarms.add(new InfoCodeEntry(1, InfoCode.SupplyVoltageInterrupted, AlarmType.SupplyVoltageInterrupted));
        }

        // Bit 1 is the only bit the 601 layout leaves untested.
        if ((flags & 2) != 0) {
            alarms.add(new InfoCodeEntry(2, InfoCode.AlarmFromExternalUnit, AlarmType.AlarmFromExternalUnit));
        }

        if ((flags & 4) != 0) {
            alarms.add(new InfoCodeEntry(4, InfoCode.TemperatureSensorT2OutsideMeasuringRange, AlarmType.TemperatureSensorT2OutsideMeasuringRange));
        }

        if ((flags & 8) != 0) {
            alarms.add(new InfoCodeEntry(8, InfoCode.TemperatureSensorT1OutsideMeasuringRange, AlarmType.TemperatureSensorT1OutsideMeasuringRange));
        }

        if ((flags & 0x10) != 0) {
            alarms.add(new InfoCodeEntry(16, InfoCode.FlowMeterV1CommunicationError, AlarmType.FlowMeterV1CommunicationError));
        }

        if ((flags & 0x20) != 0) {
            alarms.add(new InfoCodeEntry(32, InfoCode.TemperatureSensorT3OutsideMeasuringRange, AlarmType.TemperatureSensorT3OutsideMeasuringRange));
        }

        if ((flags & 0x40) != 0) {
            alarms.add(new InfoCodeEntry(64, InfoCode.LeakInColdWaterSystem, AlarmType.LeakInColdWaterSystem));
        }

        if ((flags & 0x80) != 0) {
            alarms.add(new InfoCodeEntry(128, InfoCode.FlowMeterV2WrongPulseFigure, AlarmType.FlowMeterV2WrongPulseFigure));
        }

        if ((flags & 0x100) != 0) {
            alarms.add(new InfoCodeEntry(256, InfoCode.LeakInHeatingSystem, AlarmType.LeakInHeatingSystem));
        }

        if ((flags & 0x200) != 0) {
            alarms.add(new InfoCodeEntry(512, InfoCode.BurstInHeatingSystem, AlarmType.BurstInHeatingSystem));
        }

        if ((flags & 0x400) != 0) {
            alarms.add(new InfoCodeEntry(1024, InfoCode.FlowMeterV2CommunicationError, AlarmType.FlowMeterV2CommunicationError));
        }

        if ((flags & 0x800) != 0) {
            alarms.add(new InfoCodeEntry(2048, InfoCode.FlowMeterV1WrongPulseFigure, AlarmType.FlowMeterV1WrongPulseFigure));
        }

        if ((flags & 0x1000) != 0) {
            alarms.add(new InfoCodeEntry(4096, InfoCode.FlowMeterV1SignalTooWeak, AlarmType.FlowMeterV1SignalTooWeak));
        }

        if ((flags & 0x2000) != 0) {
            alarms.add(new InfoCodeEntry(8192, InfoCode.FlowMeterV2SignalTooWeak, AlarmType.FlowMeterV2SignalTooWeak));
        }

        if ((flags & 0x4000) != 0) {
            alarms.add(new InfoCodeEntry(16384, InfoCode.FlowMeterV1WrongFlowDirection, AlarmType.FlowMeterV1WrongFlowDirection));
        }

        if ((flags & 0x8000) != 0) {
            alarms.add(new InfoCodeEntry(32768, InfoCode.FlowMeterV2WrongFlowDirection, AlarmType.FlowMeterV2WrongFlowDirection));
        }
    }

    /**
     * Uses the same masks as the 401 layout, but gives the 0 to 150 range codes, AirInFlowMeter
     * and a 9-year battery code.
     */
    private void parseMulticalCompactFlags(int flags) {
        if ((flags & 2) != 0) {
            alarms.add(new InfoCodeEntry(2, InfoCode.WaterFlowBelowCutOffFor48Hours, AlarmType.WaterFlowBelowCutOffFor48Hours));
        }

        if ((flags & 4) != 0) {
            alarms.add(new InfoCodeEntry(4, InfoCode.ReturnSensorOutsideRange0To150, AlarmType.ReturnSensorOutsideRange0To150));
        }

        if ((flags & 8) != 0) {
            alarms.add(new InfoCodeEntry(8, InfoCode.FlowSensorOutsideRange0To150, AlarmType.FlowSensorOutsideRange0To150));
        }

        if ((flags & 0x10) != 0) {
            alarms.add(new InfoCodeEntry(16, InfoCode.AirInFlowMeter, AlarmType.AirInFlowMeter));
        }

        if ((flags & 0x80) != 0) {
            alarms.add(new InfoCodeEntry(128, InfoCode.BatteryReplacement9YearsAfterReset, AlarmType.BatteryReplacement9YearsAfterReset));
        }
    }

    /**
     * Uses the same masks as the 401 layout without bit 4. Bit 1 gets the integration-pulse code
     * here.
     */
    private void parseMulticalIIIFlags(int flags) {
        if ((flags & 2) != 0) {
            alarms.add(new InfoCodeEntry(2, InfoCode.NoIntegrationPulsesRecievedFor48Hours, AlarmType.NoIntegrationPulsesRecievedFor48Hours));
        }

        if ((flags & 4) != 0) {
            alarms.add(new InfoCodeEntry(4, InfoCode.ReturnSensorOutsideRange0To165, AlarmType.ReturnSensorOutsideRange0To165));
        }

        if ((flags & 8) != 0) {
            alarms.add(new InfoCodeEntry(8, InfoCode.FlowSensorOutsideRange0To165, AlarmType.FlowSensorOutsideRange0To165));
        }

        if ((flags & 0x80) != 0) {
            alarms.add(new InfoCodeEntry(128, InfoCode.BatteryReplacement, AlarmType.BatteryReplacement));
        }
    }

    /**
     * Reads two groups from one value. Fault flags come from bits 8 to 21, and status flags from
     * bits 0 to 7. Entries here carry no AlarmType. Values in the two groups overlap (both use 1
     * to 128), so only the InfoCode tells a fault entry from a status entry. Example: 0x0101 gives
     * InsulationFault with value 1 and Totalizer1Or2ChangedOrReset with value 1.
     */
    private void parseMag8000Flags(int flagsInt) {
        // Fault flags start at bit 8, status flags are in the low bits
        int group = flagsInt >>> 8;

        // The unsigned shift >>> moves bit 8 of the input to bit 0 of group, so mask 1 here tests
        // input bit 8 and mask 0x2000 tests bit 21.
        if ((group & 1) > 0) {
            alarms.add(new InfoCodeEntry(1, InfoCode.InsulationFault));
        }

        if ((group & 2) > 0) {
            alarms.add(new InfoCodeEntry(2, InfoCode.CoilCurrentFault));
        }

        if ((group & 4) > 0) {
            alarms.add(new InfoCodeEntry(4, InfoCode.PreamplifierOverload));
        }

        if ((group & 8) > 0) {
            alarms.add(new InfoCodeEntry(8, InfoCode.DatabaseChecksum));
        }

        if ((group & 0x10) > 0) {
            alarms.add(new InfoCodeEntry(16, InfoCode.LowPowerAlarm));
        }

        if ((group & 0x20) > 0) {
            alarms.add(new InfoCodeEntry(32, InfoCode.FlowOverload));
        }

        if ((group & 0x40) > 0) {
            alarms.add(new InfoCodeEntry(64, InfoCode.PulseAOverload));
        }

        if ((group & 0x80) > 0) {
            alarms.add(new InfoCodeEntry(128, InfoCode.PulseBOverload));
        }

        if ((group & 0x100) > 0) {
            alarms.add(new InfoCodeEntry(256, InfoCode.ConsumptionInterval));
        }

        if ((group & 0x200) > 0) {
            alarms.add(new InfoCodeEntry(512, InfoCode.Leakage));
        }

        if ((group & 0x400) > 0) {
            alarms.add(new InfoCodeEntry(1024, InfoCode.EmptyPipe));
        }

        if ((group & 0x800) > 0) {
            alarms.add(new InfoCodeEntry(2048, InfoCode.LowConductivity));
        }

        if ((group & 0x1000) > 0) {
            alarms.add(new InfoCodeEntry(4096, InfoCode.FlowLimit));
        }

        if ((group & 0x2000) > 0) {
            alarms.add(new InfoCodeEntry(8192, InfoCode.ReverseFlow));
        }

        // Only bits 0 to 7 of this masked group are tested. Bits 8 to 15 were already read as
        // fault flags above.
        group = flagsInt & 0xFFFF;

        if ((group & 1) > 0) {
            alarms.add(new InfoCodeEntry(1, InfoCode.Totalizer1Or2ChangedOrReset));
        }

        if ((group & 2) > 0) {
            alarms.add(new InfoCodeEntry(2, InfoCode.TariffSettingChangedOrReset));
        }

        if ((group & 4) > 0) {
            alarms.add(new InfoCodeEntry(4, InfoCode.TariffRegisterChangedOrReset));
        }

        if ((group & 8) > 0) {
            alarms.add(new InfoCodeEntry(8, InfoCode.DateTimeChanged));
        }

        if ((group & 0x10) > 0) {
            alarms.add(new InfoCodeEntry(16, InfoCode.AlarmHaveBeenActive));
        }

        if ((group & 0x20) > 0) {
            alarms.add(new InfoCodeEntry(32, InfoCode.FaultLogHasBeenReset));
        }

        if ((group & 0x40) > 0) {
            alarms.add(new InfoCodeEntry(64, InfoCode.HardwareKeyHasBeenActivated));
        }

        if ((group & 0x80) > 0) {
            alarms.add(new InfoCodeEntry(128, InfoCode.MeterHasBeenPoweredUp));
        }
    }

    /**
     * Turns a 3-bit duration code into a time range, from 1 (1 to 8 hours) up to 7 (22 to 31
     * days). Zero or any other value gives Unknown.
     */
    private static ElapsedTimeRange durationFromCode(int code) {
        switch (code) {
            case 1:
                return ElapsedTimeRange.Hours_1_8;
            case 2:
                return ElapsedTimeRange.Hours_9_24;
            case 3:
                return ElapsedTimeRange.Days_2_3;
            case 4:
                return ElapsedTimeRange.Days_4_7;
            case 5:
                return ElapsedTimeRange.Days_8_14;
            case 6:
                return ElapsedTimeRange.Days_15_21;
            case 7:
                return ElapsedTimeRange.Days_22_31;
            default:
                return ElapsedTimeRange.Unknown;
        }
    }


    /**
     * Picks the bit layout from model, and several models share one layout. The model must be
     * non-null, since a Java switch on a null enum throws NullPointerException.
     */
    private void parseFlagsForModel(int flags) {
        switch (model) {
            case FlowIQGateway:
            case Multical21:
            case FlowIQ2100:
            case FlowIQ2101:
            case FlowIQ2102:
            case FlowIQ3100:
            case FlowIQ22xx:
            case FlowIQ32xx:
            case KWM2170:
            case KWM2210:
            case KWMx220:
            case KWMx230:
                parseFlowIqFlags(flags);
                break;
            case Multical302:
                parseMultical302Flags(flags);
                break;
            case Multical401:
                parseMultical401Flags(flags);
                break;
            case Multical41:
                parseMultical41Flags(flags);
                break;
            case Multical402:
                parseMultical402Flags(flags);
                break;
            case Multical601:
            case Multical601Plus:
                parseMultical601Flags(flags);
                break;
            case Multical62:
            case Multical602:
            case SVMS6:
                parseMultical602Flags(flags);
                break;
            case Multical61:
                parseMultical61Flags(flags);
                break;
            case Multical801:
                parseMultical801Flags(flags);
                break;
            case MulticalCompact:
                parseMulticalCompactFlags(flags);
                break;
            case MulticalIII:
                parseMulticalIIIFlags(flags);
                break;
            case MAG8000CT:
            case MAG8000:
                parseMag8000Flags(flags);
                break;
            case SelvomexGateway:
                parseGatewayFlags(flags);
                break;
            case SelvomexPressureMeter:
                parsePressureMeterFlags(flags);
                break;
            // No bit layout applies to an unknown model, so the whole raw value is kept as one
            // Unknown entry. For example, a setting of "00" passes validation and produces an
            // entry with value 0.
            case Unknown:
                alarms.add(new InfoCodeEntry(flags, InfoCode.Unknown, AlarmType.Unknown));
                break;
            // A model with no case gets no entries, and the parser is marked invalid even though
            // validation passed.
            default:
                valid = false;
                break;
        }
    }

    /**
     * Returns the internal list itself, so a caller that changes the returned list changes this
     * parser's state.
     */
    public List<InfoCodeEntry> getAlarms() {
        return alarms;
    }

    public List<InfoCodeEntry> getDurationAlarms() {
        return durationAlarms;
    }


    /**
     * Rejects null, the exact string "0" and the empty string, leaving both lists empty. The null
     * test comes first so that equals and length are never called on null. Other zero forms such
     * as "00" pass and are parsed.
     */
    private boolean validateSetting(String setting) {
        boolean parsedSetting = setting != null && !setting.equals("0") && setting.length() != 0;
        valid = parsedSetting;
        return parsedSetting;
    }

    /**
     * Tests only bits 4 to 6, with the same codes the pressure meter layout gives those bits. No
     * AlarmType is attached.
     */
    private void parseGatewayFlags(int flags) {
        if ((flags & 0x10) > 0) {
            alarms.add(new InfoCodeEntry(16, InfoCode.BatteryLow));
        }

        if ((flags & 0x20) > 0) {
            alarms.add(new InfoCodeEntry(32, InfoCode.SensorCommunicationError));
        }

        if ((flags & 0x40) > 0) {
            alarms.add(new InfoCodeEntry(64, InfoCode.ControllerRestart));
        }
    }

    /**
     * Text that is not a decimal long, including values outside the long range, returns with no
     * entries and leaves valid true.
     */
    private void parseSetting(String setting2, String setting3) {
        // use setting 2
        long flagsLong = 0;

        try {
            flagsLong = Long.parseLong(setting2);
        }
        catch (NumberFormatException ignored) {
            return;
        }

        // The cast keeps only the low 32 bits. For example, 4294967311 (0x10000000F) becomes 15,
        // which the FlowIQ layout reads as tamper.
        int flags = (int) flagsLong;
        parseFlagsForModel(flags);
    }

    /**
     * The model is stored before validation because parseFlagsForModel reads it. When
     * validateSetting fails, the constructor returns with both lists empty.
     */
    public MeterAlarmParser(MeterModel meterModel, String setting2, String setting3) {
        this();

        model = meterModel;
        // no need to parse invalid settings
        if (!validateSetting(setting2)) {
            return;
        }

        parseSetting(setting2, setting3);
    }

    /**
     * Tests bits 0 to 7, giving one pressure, battery, communication or restart code per bit.
     * Entries carry no AlarmType.
     */
    private void parsePressureMeterFlags(int flags) {
        if ((flags & 1) > 0) {
            alarms.add(new InfoCodeEntry(1, InfoCode.PressureSurge));
        }

        if ((flags & 2) > 0) {
            alarms.add(new InfoCodeEntry(2, InfoCode.PressureDrop));
        }

        if ((flags & 4) > 0) {
            alarms.add(new InfoCodeEntry(4, InfoCode.PressureTransient));
        }

        if ((flags & 8) > 0) {
            alarms.add(new InfoCodeEntry(8, InfoCode.LowPressure));
        }

        if ((flags & 0x10) > 0) {
            alarms.add(new InfoCodeEntry(16, InfoCode.BatteryLow));
        }

        if ((flags & 0x20) > 0) {
            alarms.add(new InfoCodeEntry(32, InfoCode.SensorCommunicationError));
        }

        if ((flags & 0x40) > 0) {
            alarms.add(new InfoCodeEntry(64, InfoCode.ControllerRestart));
        }

        if ((flags & 0x80) > 0) {
            alarms.add(new InfoCodeEntry(128, InfoCode.HighPressure));
        }
    }
}
