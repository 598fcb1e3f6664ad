/*
 * Decodes single flags only, at bits 0–9, 11 and 14, so multiEntries stays empty. The factory
 * picks this decoder when the type code matches Temperature1MinDateLogged.
 */
package app.meter.alarm;

import app.devices.MeterModel;

public class Multical603Decoder extends AbstractInfoCodeDecoder {
	Multical603Decoder(MeterModel meterModel, String typeCode) {
		super(meterModel, typeCode);
	}
	
	/**
	 * Each set bit adds one entry. For example, 0x4021 (bits 0, 5 and 14) yields Dry, BatteryLow
	 * and HardwareFailure. Bits 10, 12, 13 and those above 14 are not read.
	 */
	private void addCodes2(int value, InfoCodeResult result) {
		InfoCodeUtil.addBit(value, 0, InfoCode.Dry, AlarmType.Dry, result);
		InfoCodeUtil.addBit(value, 1, InfoCode.Reverse, AlarmType.Reverse, result);
		InfoCodeUtil.addBit(value, 2, InfoCode.Leak, AlarmType.Leak, result);
		InfoCodeUtil.addBit(value, 3, InfoCode.Burst, AlarmType.Burst, result);
		InfoCodeUtil.addBit(value, 4, InfoCode.Tamper, AlarmType.Tamper, result);
		InfoCodeUtil.addBit(value, 5, InfoCode.BatteryLow, AlarmType.BatteryLow, result);
		InfoCodeUtil.addBit(value, 6, InfoCode.TemperatureAmbientLow, AlarmType.TemperatureAmbientLow, result);
		InfoCodeUtil.addBit(value, 7, InfoCode.TemperatureAmbientHigh, AlarmType.TemperatureAmbientHigh, result);
		InfoCodeUtil.addBit(value, 8, InfoCode.FlowAboveQ4, AlarmType.FlowAboveQ4, result);
		InfoCodeUtil.addBit(value, 9, InfoCode.InternalError, AlarmType.InternalError, result);
		InfoCodeUtil.addBit(value, 11, InfoCode.NoConsumption, AlarmType.NoConsumption, result);
		InfoCodeUtil.addBit(value, 14, InfoCode.HardwareFailure, AlarmType.HardwareFailure, result);
	}

	@Override
	protected void addCodes(int value, InfoCodeResult result) {
		addCodes2(value, result);
	}
}
