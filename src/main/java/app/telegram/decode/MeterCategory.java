/*
 * Groups device types into broad meter categories: room sensors to Abstract, four water meter
 * kinds to Water, heat and cooling kinds to Energy, pressure meters and meter-side radio
 * converters to Other, electricity meters to Electricity, anything else to Unknown.
 */
package app.telegram.decode;

public enum MeterCategory {
    Unknown,
    Abstract,
    Water,
    Energy,
    HeatCooling,
    Electricity,
    Other;

    public static MeterCategory categoryOf(DeviceType deviceType)
    {
        // A null device type makes this switch throw NullPointerException.
        switch (deviceType)
        {
            case RoomSensor:
                return Abstract;

            case ColdWaterMeter:
            case WaterMeter:
            case WarmWaterMeter:
            case HotWaterMeter:
                return Water;

            case HeatMeter:
            case CoolingMeterInlet:
            case CoolingMeterOutlet:
            case HeatMeterInlet:
            case CombinedHeatCoolingMeter:
                return Energy;

            case PressureMeter:
            case RadioConverterMeterSide:
                return Other;

            case ElectricityMeter:
                return Electricity;

            default:
                return Unknown;
        }
    }
}
