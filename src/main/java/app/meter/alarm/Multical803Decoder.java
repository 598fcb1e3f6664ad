/*
 * Decodes a 32-bit value in which every bit from 0 to 31 is its own flag, so only singleEntries is
 * filled. The factory falls back on this decoder for all five Multical models and also picks it
 * for the Temperature1MaxDateLogged type code.
 */
package app.meter.alarm;

import app.devices.MeterModel;

public class Multical803Decoder extends AbstractInfoCodeDecoder {
	
	/**
	 * Public, so code outside the package can construct it without going through the factory.
	 */
	public Multical803Decoder(MeterModel meterModel, String typeCode) {
		super(meterModel, typeCode);
	}

	@Override
	protected void addCodes(int value, InfoCodeResult result) {
		addFlowCodes(value, result);
	}

	/**
	 * Public, so callers can fill a result of their own directly. Calling it twice on the same
	 * result adds every set flag twice.
	 */
	public void addFlowCodes(int value, InfoCodeResult result) {
		// Bits 0–11 cover power off, low battery, the external unit, T1/T2 sensor range and
		// polarity, air in the flow sensor, and the flow meter V1 flags. For example, value 3
		// yields PowerOff and BatteryLow.
		InfoCodeUtil.addBit(value		, 0, InfoCode.PowerOff																	, AlarmType.PowerOff												, result);
		InfoCodeUtil.addBit(value		, 1, InfoCode.BatteryLow																, AlarmType.BatteryLow												, result);
		InfoCodeUtil.addBit(value		, 2, InfoCode.AlarmFromExternalUnit														, AlarmType.AlarmFromExternalUnit									, result);
		InfoCodeUtil.addBit(value		, 3, InfoCode.TemperatureSensorT1AboveRangeOrDisconnected								, AlarmType.TemperatureSensorT1AboveRangeOrDisconnected				, result);
		InfoCodeUtil.addBit(value		, 4, InfoCode.TemperatureSensorT2AboveRangeOrDisconnected								, AlarmType.TemperatureSensorT2AboveRangeOrDisconnected				, result);
		InfoCodeUtil.addBit(value		, 5, InfoCode.TemperatureSensorT1BelowRangeOrShortCircuited								, AlarmType.TemperatureSensorT1BelowRangeOrShortCircuited			, result);
		InfoCodeUtil.addBit(value		, 6, InfoCode.TemperatureSensorT2BelowRangeOrShortCircuited								, AlarmType.TemperatureSensorT2BelowRangeOrShortCircuited			, result);
		InfoCodeUtil.addBit(value		, 7, InfoCode.TemperatureSensorReversedPolarity											, AlarmType.TemperatureSensorReversedPolarity						, result);
		InfoCodeUtil.addBit(value		, 8, InfoCode.AirInFlowSensor															, AlarmType.AirInFlowSensor											, result);
		InfoCodeUtil.addBit(value		, 9, InfoCode.FlowMeterV1WrongFlowDirection												, AlarmType.FlowMeterV1WrongFlowDirection							, result);
		InfoCodeUtil.addBit(value		, 10, InfoCode.FlowMeterV1SignalTooWeak													, AlarmType.FlowMeterV1SignalTooWeak								, result);
		InfoCodeUtil.addBit(value		, 11, InfoCode.FlowV1GreaterThanSpecificationLimit										, AlarmType.FlowV1GreaterThanSpecificationLimit						, result);
		
		// Bits 12–23 cover the Va/Vb and Va2/Vb2 port leaks and external alarms, V1 and V2
		// communication and pulse-figure errors, and T3 sensor range.
		InfoCodeUtil.addBit(value		, 12, InfoCode.LeakInWaterSystemOnVaPort												, AlarmType.LeakInWaterSystemOnVaPort								, result);
		InfoCodeUtil.addBit(value		, 13, InfoCode.LeakInWaterSystemOnVbPort												, AlarmType.LeakInWaterSystemOnVbPort								, result);
		InfoCodeUtil.addBit(value		, 14, InfoCode.ExternalAlarmOnVaPort													, AlarmType.ExternalAlarmOnVaPort									, result);
		InfoCodeUtil.addBit(value		, 15, InfoCode.ExternalAlarmOnVbPort													, AlarmType.ExternalAlarmOnVbPort									, result);
		InfoCodeUtil.addBit(value		, 16, InfoCode.FlowMeterV1CommunicationError											, AlarmType.FlowMeterV1CommunicationError							, result);
		InfoCodeUtil.addBit(value		, 17, InfoCode.FlowMeterV1WrongPulseFigure												, AlarmType.FlowMeterV1WrongPulseFigure								, result);
		InfoCodeUtil.addBit(value		, 18, InfoCode.LeakInWaterSystemOnVa2Port												, AlarmType.LeakInWaterSystemOnVa2Port								, result);
		InfoCodeUtil.addBit(value		, 19, InfoCode.LeakInWaterSystemOnVb2Port												, AlarmType.LeakInWaterSystemOnVb2Port								, result);
		InfoCodeUtil.addBit(value		, 20, InfoCode.TemperatureSensorT3AboveRangeOrDisconnected								, AlarmType.TemperatureSensorT3AboveRangeOrDisconnected				, result);
		InfoCodeUtil.addBit(value		, 21, InfoCode.TemperatureSensorT3BelowRangeOrShortCircuited							, AlarmType.TemperatureSensorT3BelowRangeOrShortCircuited			, result);
		InfoCodeUtil.addBit(value		, 22, InfoCode.FlowMeterV2CommunicationError											, AlarmType.FlowMeterV2CommunicationError							, result);
		InfoCodeUtil.addBit(value		, 23, InfoCode.FlowMeterV2WrongPulseFigure												, AlarmType.FlowMeterV2WrongPulseFigure								, result);

		// Bits 24–31 cover the second flow sensor, the V2 direction, signal and limit flags, and
		// the V1V2 burst and leak flags.
		InfoCodeUtil.addBit(value		, 24, InfoCode.AirInFlowSensor2															, AlarmType.AirInFlowSensor2										, result);
		InfoCodeUtil.addBit(value		, 25, InfoCode.FlowMeterV2WrongFlowDirection											, AlarmType.FlowMeterV2WrongFlowDirection							, result);
		InfoCodeUtil.addBit(value		, 26, InfoCode.FlowMeterV2SignalTooWeak													, AlarmType.FlowMeterV2SignalTooWeak								, result);
		InfoCodeUtil.addBit(value		, 27, InfoCode.FlowV2GreaterThanSpecificationLimit										, AlarmType.FlowV2GreaterThanSpecificationLimit						, result);
		InfoCodeUtil.addBit(value		, 28, InfoCode.V1V2BurstOut																, AlarmType.V1V2BurstOut											, result);
		InfoCodeUtil.addBit(value		, 29, InfoCode.V1V2BurstIn																, AlarmType.V1V2BurstIn												, result);
		InfoCodeUtil.addBit(value		, 30, InfoCode.V1V2LeakOut																, AlarmType.V1V2LeakOut												, result);
		// Bit 31 is the int sign bit, so any negative value reports V1V2LeakIn, with an entry
		// value of Integer.MIN_VALUE. For example, -1 sets all 32 flags.
		InfoCodeUtil.addBit(value		, 31, InfoCode.V1V2LeakIn																, AlarmType.V1V2LeakIn												, result);
	}
}
