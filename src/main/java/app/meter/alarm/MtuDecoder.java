/*
 * Decodes MTU values by reading only bits 2 and 3. For example, 12 sets both bits and yields
 * WireCommunicationsError and MtuLowBattery.
 */
package app.meter.alarm;

import app.devices.MeterModel;

public class MtuDecoder extends AbstractInfoCodeDecoder {
	MtuDecoder(MeterModel meterModel, String typeCode) {
		super(meterModel, typeCode);
	}

	private void addWireCodes(int value, InfoCodeResult result) {
		InfoCodeUtil.addBit(value, 2, InfoCode.WireCommunicationsError, AlarmType.WireCommunicationsError, result);
		InfoCodeUtil.addBit(value, 3, InfoCode.MtuLowBattery, AlarmType.MtuLowBattery, result);
	}

	@Override
	protected void addCodes(int value, InfoCodeResult result) {
		addWireCodes(value,result);
	}
}
