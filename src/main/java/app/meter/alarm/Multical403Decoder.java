/*
 * Decodes values with single flags at bits 0–7, 9 and 10, plus six 3-bit elapsed-time fields
 * running from bit 11 to bit 28. The factory selects this decoder only by the
 * Temperature2MaxDateLogged type code.
 */
package app.meter.alarm;

import app.devices.MeterModel;

public class Multical403Decoder extends AbstractInfoCodeDecoder {	
	Multical403Decoder(MeterModel meterModel, String typeCode) {
		super(meterModel, typeCode);
	}
	
	/**
	 * Flags go to singleEntries and fields go to multiEntries, so one alarm such as Leak can
	 * appear in both lists.
	 */
	private void addCodes2(int value, InfoCodeResult result) {
		InfoCodeUtil.addBit(value, 0, InfoCode.Dry, AlarmType.Dry, result);
		InfoCodeUtil.addBit(value, 1, InfoCode.Reverse, AlarmType.Reverse, result);
		InfoCodeUtil.addBit(value, 2, InfoCode.Leak, AlarmType.Leak, result);
		InfoCodeUtil.addBit(value, 3, InfoCode.Burst, AlarmType.Burst, result);
		InfoCodeUtil.addBit(value, 4, InfoCode.Tamper, AlarmType.Tamper, result);
		InfoCodeUtil.addBit(value, 5, InfoCode.LowBattery, AlarmType.LowBattery, result);
		InfoCodeUtil.addBit(value, 6, InfoCode.LowAmbientTemperature, AlarmType.LowAmbientTemperature, result);
		InfoCodeUtil.addBit(value, 7, InfoCode.FlowAboveQ4, AlarmType.FlowAboveQ4, result);
		InfoCodeUtil.addBit(value, 9, InfoCode.NoConsumption, AlarmType.NoConsumption, result);
		InfoCodeUtil.addBit(value, 10, InfoCode.HardwareFailure, AlarmType.HardwareFailure, result);
		
		// The fields sit back to back, three bits apart, so changing one index overlaps its
		// neighbour. For example, 0x800 (bit 11) gives Dry with Hours_1_8.
		InfoCodeUtil.addField(value, 11, InfoCode.Dry, AlarmType.Dry, result);
		InfoCodeUtil.addField(value, 14, InfoCode.Reverse, AlarmType.Reverse, result);
		InfoCodeUtil.addField(value, 17, InfoCode.Leak, AlarmType.Leak, result);
		InfoCodeUtil.addField(value, 20, InfoCode.Burst, AlarmType.Burst, result);
		InfoCodeUtil.addField(value, 23, InfoCode.LowAmbientTemperature, AlarmType.LowAmbientTemperature, result);
		InfoCodeUtil.addField(value, 26, InfoCode.FlowAboveQ4, AlarmType.FlowAboveQ4, result);
	}

	@Override
	protected void addCodes(int value, InfoCodeResult result) {
		addCodes2(value, result);
	}
}
