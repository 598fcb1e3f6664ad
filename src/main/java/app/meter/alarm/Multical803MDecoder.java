/*
 * Decodes single flags only, at bits 0–8, 10 and 11, with no duration fields, so multiEntries
 * stays empty. The factory picks this decoder for the Temperature3MaxDateLogged type code.
 */
package app.meter.alarm;

import app.devices.MeterModel;

public class Multical803MDecoder extends AbstractInfoCodeDecoder {
	Multical803MDecoder(MeterModel meterModel, String typeCode) {
		super(meterModel, typeCode);
	}
	
	/**
	 * Bit 6 reports LowAmbientTemperature and bit 7 reports HighAmbientTemperature, so 0xC0 yields
	 * both. Bit 9 and bits above 11 are not read.
	 */
	private void addCodes2(int value, InfoCodeResult result) {
		InfoCodeUtil.addBit(value, 0, InfoCode.Dry, 				AlarmType.Dry, 										result);
		InfoCodeUtil.addBit(value, 1, InfoCode.Reverse, 			AlarmType.Reverse, 									result);
		InfoCodeUtil.addBit(value, 2, InfoCode.Leak, 				AlarmType.Leak, 									result);
		InfoCodeUtil.addBit(value, 3, InfoCode.Burst, 				AlarmType.Burst, 									result);
		InfoCodeUtil.addBit(value, 4, InfoCode.Tamper, 				AlarmType.Tamper, 									result);
		InfoCodeUtil.addBit(value, 5, InfoCode.LowBattery, 			AlarmType.LowBattery, 								result);
		InfoCodeUtil.addBit(value, 6, InfoCode.LowAmbientTemperature, 				AlarmType.LowAmbientTemperature, 								result);
		InfoCodeUtil.addBit(value, 7, InfoCode.HighAmbientTemperature, 		AlarmType.HighAmbientTemperature, 		result);
		InfoCodeUtil.addBit(value, 8, InfoCode.FlowAboveQ4, 		AlarmType.FlowAboveQ4, 								result);
		InfoCodeUtil.addBit(value, 10, InfoCode.NoConsumption, 		AlarmType.NoConsumption, 							result);
		InfoCodeUtil.addBit(value, 11, InfoCode.HardwareFailure, 	AlarmType.HardwareFailure, 							result);
	}

	@Override
	protected void addCodes(int value, InfoCodeResult result) {
		addCodes2(value, result);
	}
}
