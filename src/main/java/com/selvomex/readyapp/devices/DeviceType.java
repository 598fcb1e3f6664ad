/*
 * Kinds of discovered device; DeviceListAdapter picks each row's texts from it.
 */
package com.selvomex.readyapp.devices;

public enum DeviceType {
    Meter,
    Repeater,
    Concentrator,
    READy4GBridge,
    RadioConverterMeterSide
}
