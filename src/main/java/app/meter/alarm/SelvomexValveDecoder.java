/*
 * Decodes valve status values from their seven lowest bits, each of which is a single flag. The
 * factory picks this decoder for the SelvomexValve model when typeCode is null or matches no
 * pattern.
 */
package app.meter.alarm;

import app.devices.MeterModel;

public class SelvomexValveDecoder extends AbstractInfoCodeDecoder {
    public SelvomexValveDecoder(MeterModel meterModel, String typeCode) {
        super(meterModel, typeCode);
    }

    /**
     * Each set bit among 0–6 adds one entry. So 127 gives all seven entries, and 128 gives none,
     * because higher bits are not read.
     */
    @Override
    protected void addCodes(int value, InfoCodeResult result) {
        InfoCodeUtil.addBit(value, 0, InfoCode.MeterHasBeenTamperedWith, AlarmType.MeterHasBeenTamperedWith, result);
        InfoCodeUtil.addBit(value, 1, InfoCode.TamperMagnet, AlarmType.TamperMagnet, result);
        InfoCodeUtil.addBit(value, 2, InfoCode.ValveError, AlarmType.ValveError, result);
        InfoCodeUtil.addBit(value, 3, InfoCode.ExcessiveUse, AlarmType.ExcessiveUse, result);
        InfoCodeUtil.addBit(value, 4, InfoCode.BatteryLow, AlarmType.BatteryLow, result);
        InfoCodeUtil.addBit(value, 5, InfoCode.TemperatureAmbientLow, AlarmType.TemperatureAmbientLow, result);
        InfoCodeUtil.addBit(value, 6, InfoCode.TemperatureAmbientHigh, AlarmType.TemperatureAmbientHigh, result);
    }
}
