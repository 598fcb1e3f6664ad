/*
 * Converts a decoded DeviceType into the coarser MeterType, folding several device kinds into one
 * category.
 */
package com.selvomex.readyapp;

import app.telegram.decode.DeviceType;

public class MeterTypeMapper {

    public static MeterType toMeterType(DeviceType deviceType) {
        // A null device type gives null rather than Unknown.
        if (deviceType == null) return null;
        switch (deviceType) {
            case ElectricityMeter     : return MeterType.Electricity;
            // A plain WaterMeter counts as cold water, and HotWaterMeter and WarmWaterMeter both
            // become VolumeHeat.
            case WaterMeter           : return MeterType.VolumeCold;
            case ColdWaterMeter       : return MeterType.VolumeCold;
            case HotWaterMeter        : return MeterType.VolumeHeat;
            case HeatMeter            : return MeterType.Heat;
            case HeatMeterInlet       : return MeterType.Heat;
            case WarmWaterMeter       : return MeterType.VolumeHeat;
            case CoolingMeterInlet    : return MeterType.Cooling;
            case CoolingMeterOutlet   : return MeterType.Cooling;
            case CombinedHeatCoolingMeter : return MeterType.HeatCooling;
            case RoomSensor           : return MeterType.TemperatureHumidity;
            case PressureMeter        : return MeterType.Pressure;
        }
        // Reached by any DeviceType value not listed in the switch.
        return MeterType.Unknown;
    }
}
