package com.selvomex.readyapp.device.driver;

/**
 * Radio switching for the models MeterDeviceFactory maps to this driver.
 */
public class FlowIqMeter extends RadioOnlyMeter {
}
