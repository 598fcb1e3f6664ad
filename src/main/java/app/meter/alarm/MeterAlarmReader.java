/*
 * Adapts MeterAlarmParser to InfoCodeDecoder: each call builds a new parser from the stored model
 * and the given string, then returns its two lists in an InfoCodeResult.
 */
package app.meter.alarm;

import app.devices.MeterModel;

public class MeterAlarmReader implements InfoCodeDecoder {
    protected String setting;
    protected MeterModel meterModel;

    protected MeterAlarmReader(MeterModel model, String setting2) {
        this.meterModel = model;
        this.setting = setting2;
    }

    @Override
    public InfoCodeResult decodeString(String s) {
        // The argument s is the value that gets parsed, and the stored setting is passed third.
        MeterAlarmParser parser = new MeterAlarmParser(meterModel, s, setting);

        InfoCodeResult result = new InfoCodeResult();
        result.singleEntries = parser.getAlarms();
        result.multiEntries = parser.getDurationAlarms();

        return result;
    }

    @Override
    public InfoCodeResult decode(int alarmCode) {
        // The code goes in as decimal text, so a code of 0 becomes "0" and yields empty lists.
        return decodeString(String.valueOf(alarmCode));
    }
}
