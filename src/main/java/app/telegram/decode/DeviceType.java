package app.telegram.decode;

import meter.base.ByteEnum;
import meter.base.ByteEnumMap;

/*
        Medium (Sent by slave)
            0x00 Other
            0x01 Oil meter
            0x02 Electricity meter
            0x03 Gas meter
            0x04 Heat meter (return flow)
            0x05 Steam meter
            0x06 Warm water (30°C to 90°C) meter
            0x07 Water meter
            0x08 Heat cost allocator
            0x09 Compressed air
            0x0A Cooling meter (return flow)
            0x0B Cooling meter (inlet)
            0x0C Heat (inlet)
            0x0D Heat/cooling load meter
            0x0E Bus/System component
            0x0F Unknown medium
            0x10 Reserved (consumption meter)
            0x11 Reserved (consumption meter)
            0x12 Reserved (consumption meter)
            0x13 Reserved (consumption meter)
            0x14 Calorific value
            0x15 Hot water
            0x16 Cold water
            0x17 Hot/cold water meter
            0x18 Pressure meter
            0x19 A/D converter
            0x1A Smoke detector
            0x1B Room sensor
            0x1C Gas detector
            0x1D Sensor (unit of Smoke, Room or Gas detector)
            0x1E Reserved (sensor, wireless MBUS only)
            0x1F Reserved (sensor, wireless M-Bus only)
            0x20 Breaker (electricity)
            0x21 Valve (gas, water)
            0x22 Reserved (switching device, wireless M-Bus only)
            0x23 Reserved (switching device, wireless M-Bus only)
            0x24 Reserved (switching device, wireless M-Bus only)
            0x25 Customer unit (display device)
            0x26 Reserved (customer unit, wireless M-Bus only)
            0x27 Reserved (customer unit, wireless M-Bus only)
            0x28 Reserved (for waste water)
            0x29 Garbage
            0x2A Reserved (for Carbon dioxide)
            0x2B Reserved (for environmental meters)
            0x2C Reserved (for environmental meters)
            0x2D Reserved (for environmental meters)
            0x2E Reserved (for environmental meters)
            0x2F Reserved (for environmental meters)
            0x30 Reserved (for system devices)
            0x31 Communication controller
            0x32 Unidirectional repeater
            0x33 Bidirectional repeater
            0x34 Reserved (for system devices)
            0x35 Reserved (for system devices)
            0x36 Radio converter (system side)
            0x37 Radio converter (meter side)
            0x38 Reserved (bus/system component, wireless M-Bus only)
            0x39 Reserved (bus/system component, wireless M-Bus only)
            0x3A Reserved (bus/system component, wireless M-Bus only)
            0x3B Reserved (bus/system component, wireless M-Bus only)
            0x3C Reserved (bus/system component, wireless M-Bus only)
            0x3D Reserved (bus/system component, wireless M-Bus only)
            0x3E Reserved (bus/system component, wireless M-Bus only))
            0x3F Reserved (bus/system component, wireless M-Bus only))
            0x40-0xFF Reserved
*/

public enum DeviceType implements ByteEnum<DeviceType> {

    /**
     * Constructor values equal the medium codes in the table above, 0 through 0x3F, plus Reserved
     * as 64.
     */
    Other                    (0),
    OilMeter                 (1),
    ElectricityMeter         (2),
    GasMeter                 (3),
    HeatMeter                (4),
    SteamMeter               (5),
    WarmWaterMeter           (6),
    WaterMeter               (7),
    HeatCostAllocator        (8),
    CompressedAir            (9),
    CoolingMeterOutlet       (10),
    CoolingMeterInlet        (11),
    HeatMeterInlet           (12),
    CombinedHeatCoolingMeter (13),
    BusSystemComponent       (14),
    UnknownDeviceType        (15),
    ConsumptionMeter0x10     (16),
    ConsumptionMeter0x11     (17),
    ConsumptionMeter0x12     (18),
    ConsumptionMeter0x13     (19),
    CalorificValue           (20),
    HotWaterMeter            (21),
    ColdWaterMeter           (22),
    DualRegisterHotColdWaterMeter (23),
    PressureMeter            (24),
    ADConverter              (25),
    SmokeDetector            (26),
    RoomSensor               (27),
    GasDetector              (28),
    Sensor0x1D               (29),
    Sensor0x1E               (30),
    Sensor0X1F               (31),
    BreakerElectricity       (32),
    ValveGasOrWater          (33),
    SwitchingDevice0x22      (34),
    SwitchingDevice0x23      (35),
    SwitchingDevice0x24      (36),
    CustomerUnitDisplay      (37),
    CustomerUnit0x26         (38),
    CustomerUnit0x27         (39),
    WasteWater               (40),
    Garbage                  (41),
    CarbonDioxide            (42),
    EnvironmentalMeter0x2B   (43),
    EnvironmentalMeter0x2C   (44),
    EnvironmentalMeter0x2D   (45),
    EnvironmentalMeter0x2E   (46),
    EnvironmentalMeter0x2F   (47),
    SystemDevice0x30         (48),
    CommunicationController  (49),
    UnidirectionalRepeater   (50),
    BidirectionalRepeater    (51),
    SystemDevice0x34         (52),
    SystemDevice0x35         (53),
    RadioConverterSystemSide (54),
    RadioConverterMeterSide  (55),
    SystemDevice0x38         (56),
    SystemDevice0x39         (57),
    SystemDevice0x3A         (58),
    SystemDevice0x3B         (59),
    SystemDevice0x3C         (60),
    SystemDevice0x3D         (61),
    SystemDevice0x3E         (62),
    SystemDevice0x3F         (63),
    Reserved                 (64);

    /**
     * Lookups by byte code go through this map for both fromCode and convert(byte). Results for
     * bytes with no constant, including 0x80 to 0xFF, which are negative as Java bytes, depend on
     * ByteEnumMap.
     */
    private static ByteEnumMap<DeviceType> byCode = new ByteEnumMap<>(DeviceType.class);

    public final byte code;

    DeviceType(int code) {
        // Narrowed to byte; every constant fits in 0 to 64.
        this.code = (byte) code;
    }

    public static DeviceType fromCode(byte code) {
        return byCode.get(code);
    }

    /**
     * Uses its own numbering, unrelated to the byte codes: "0" gives RoomSensor and "1" gives
     * ElectricityMeter. Matching is exact, so " 1", "2" or "10" give Other. A null string throws
     * NullPointerException.
     */
    public static DeviceType fromString(String code) {

        if (code.equals("0"))    { return RoomSensor;        }
        if (code.equals("1"))    { return ElectricityMeter;  }
        if (code.equals("5"))    { return CoolingMeterInlet; }
        if (code.equals("6"))    { return HeatMeter;         }
        if (code.equals("7"))    { return GasMeter;          }
        if (code.equals("8"))    { return ColdWaterMeter;    }
        if (code.equals("9"))    { return HotWaterMeter;     }
        if (code.equals("15"))   { return PressureMeter;     }

        // Any other code
        return Other;
    }

    /**
     * Returns the same byte used for the table lookup.
     */
    @Override
    public byte convert() {
        return code;
    }

    @Override
    public DeviceType convert(byte code) {
        return byCode.get(code);
    }
}
