/*
 * Meter categories by measured quantity, with Unknown as the fallback.
 */
package com.selvomex.readyapp;

public enum MeterType {
    Unknown,
    VolumeHeat,
    VolumeCold,
    HeatCooling,
    Cooling,
    Pressure,
    Heat,
    Electricity,
    TemperatureHumidity,
}
