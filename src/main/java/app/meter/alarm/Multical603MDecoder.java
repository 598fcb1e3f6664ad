/*
 * Flags at bits 0–7, 9 and 10 go to singleEntries. Six 3-bit fields starting at bits 11, 14, 17,
 * 20, 23 and 26 go to multiEntries with an elapsed-time range. The factory selects this decoder by
 * the Temperature2MinDateLogged type code.
 */
package app.meter.alarm;

import app.devices.MeterModel;

public class Multical603MDecoder extends AbstractInfoCodeDecoder{
	Multical603MDecoder(MeterModel meterModel, String typeCode) {
		super(meterModel, typeCode);
	}
	
	private void addCodes2(int value, InfoCodeResult result)
	{		
		InfoCodeUtil.addBit(value, 0, InfoCode.Dry, 				AlarmType.Dry, 						result);
		InfoCodeUtil.addBit(value, 1, InfoCode.Reverse, 			AlarmType.Reverse, 					result);
		InfoCodeUtil.addBit(value, 2, InfoCode.Leak, 			AlarmType.Leak, 						result);
		InfoCodeUtil.addBit(value, 3, InfoCode.Burst, 			AlarmType.Burst, 					result);
		InfoCodeUtil.addBit(value, 4, InfoCode.Tamper, 			AlarmType.Tamper, 					result);
		InfoCodeUtil.addBit(value, 5, InfoCode.LowBattery, 	AlarmType.LowBattery, 				result);
		// Bit 6 and the field at bit 23 report HighAmbientTemperature here, where
		// Multical403Decoder reports LowAmbientTemperature at the same positions.
		InfoCodeUtil.addBit(value, 6, InfoCode.HighAmbientTemperature, 	AlarmType.HighAmbientTemperature, 	result);
		InfoCodeUtil.addBit(value, 7, InfoCode.FlowAboveQ4, 	AlarmType.FlowAboveQ4, 				result);
		InfoCodeUtil.addBit(value, 9, InfoCode.NoConsumption, 	AlarmType.NoConsumption,			result);
		InfoCodeUtil.addBit(value, 10, InfoCode.HardwareFailure, 	AlarmType.HardwareFailure,			result);
		
		// For example, a value whose bits 17–19 hold 7 adds Leak with Days_22_31. Fields holding
		// zero add nothing.
		InfoCodeUtil.addField(value, 11, InfoCode.Dry, 				AlarmType.Dry, 						result);
		InfoCodeUtil.addField(value, 14, InfoCode.Reverse, 			AlarmType.Reverse, 					result);
		InfoCodeUtil.addField(value, 17, InfoCode.Leak, 			AlarmType.Leak, 					result);
		InfoCodeUtil.addField(value, 20, InfoCode.Burst, 			AlarmType.Burst, 					result);
		InfoCodeUtil.addField(value, 23, InfoCode.HighAmbientTemperature, AlarmType.HighAmbientTemperature, 	result);
		InfoCodeUtil.addField(value, 26, InfoCode.FlowAboveQ4, 		AlarmType.FlowAboveQ4, 			result);
	}

	@Override
	protected void addCodes(int value, InfoCodeResult result) {
		addCodes2(value, result);
	}
}
