/*
 * Chooses a meter driver from the two module-type bytes a meter reports. createDriver renders
 * major then minor as a hex string, parseTypeCode maps that string to a MeterModel by regex, and
 * the model selects one of four driver classes. An Unknown model falls through every branch and
 * gives null, so callers must check for it. The three enums only carry integer codes read through
 * getCode.
 */
package com.selvomex.readyapp.meter2;

import app.devices.MeterModel;
import app.module.ModuleTypeResponse;
import meter.base.ByteStringDecoder;

import com.selvomex.readyapp.device.driver.FlowIqMeter;
import com.selvomex.readyapp.device.driver.Multical302Meter;
import com.selvomex.readyapp.device.driver.Multical403Meter;
import com.selvomex.readyapp.device.driver.Multical603Meter;
import com.selvomex.readyapp.device.driver.Multical803Meter;

public class MeterDeviceFactory {

    public MeterDevice createDriver(ModuleTypeResponse appType) {
        MeterDevice drv = null;

        // Major comes first, so the prefix patterns in parseTypeCode test the major byte's hex
        // digits.
        String hexModelString = ByteStringDecoder.toHexString(new byte[]{
                appType.moduleTypeMajor, appType.moduleTypeMinor});
        MeterModel modelType = parseTypeCode(hexModelString);

        if (modelType == MeterModel.Multical302) {
            drv = new Multical302Meter();
        } else if (modelType == MeterModel.Multical403) {
            drv = new Multical403Meter();
        } else if (modelType == MeterModel.Multical603 || modelType == MeterModel.Multical603M) {
            drv = new Multical603Meter();
        } else if (modelType == MeterModel.Multical803 || modelType == MeterModel.Multical803M) {
            drv = new Multical803Meter();
        } else if (modelType == MeterModel.Multical21
                || modelType == MeterModel.FlowIQ2100
                || modelType == MeterModel.FlowIQ2101
                || modelType == MeterModel.FlowIQ2102
                || modelType == MeterModel.FlowIQ2103
                || modelType == MeterModel.FlowIQ3100
                || modelType == MeterModel.KWM2170
                || modelType == MeterModel.KWM2210
                || modelType == MeterModel.KWMx220
                || modelType == MeterModel.KWMx230
                ) {
            drv = new FlowIqMeter();
        }

        return drv;
    }

    private static MeterModel parseTypeCode(String modelCode) {

        // String.matches needs the whole string to match, and patterns are tried in order: "18.*"
        // to "1E.*" test only the leading two characters, so any minor byte is accepted, while
        // later patterns need exact four-character strings. Letters appear upper-case, so those
        // branches match only upper-case hex. Example: "1205" fails every earlier test and matches
        // "120[5-6]", giving FlowIQ2101.
        if (modelCode.matches("18.*")) {
            return MeterModel.Multical302;
        } else if (modelCode.matches("1A.*")) {
            return MeterModel.Multical403;
        } else if (modelCode.matches("1B.*")) {
            return MeterModel.Multical603;
        } else if (modelCode.matches("1C.*")) {
            return MeterModel.Multical803;
        } else if (modelCode.matches("1D.*")) {
            return MeterModel.Multical603M;
        } else if (modelCode.matches("1E.*")) {
            return MeterModel.Multical803M;
        } else if (modelCode.matches("120[1-2]")) {
            return MeterModel.Multical21;
        } else if (modelCode.matches("120[3-4]")) {
            // FlowIQ2100 is reached from three groups of codes: 1203-1204, 1701-1702 and 2002.
            return MeterModel.FlowIQ2100;
        } else if (modelCode.matches("170[1-2]")) {
            return MeterModel.FlowIQ2100;
        } else if (modelCode.matches("2002")) {
            return MeterModel.FlowIQ2100;
        } else if (modelCode.matches("120[5-6]")) {
            return MeterModel.FlowIQ2101;
        } else if (modelCode.matches("120[7-8]")) {
            return MeterModel.FlowIQ2102;
        } else if (modelCode.matches("120[9|A]")) {
            return MeterModel.FlowIQ2103;
        } else if (modelCode.matches("120[B|C]")) {
            return MeterModel.FlowIQ3100;
        } else {
            return MeterModel.Unknown;
        }
    }

    public enum OnOffMode {
        /**
         * ON maps to 0x00 and OFF to 0x01, so ON shares its code with Disabled in the two enums
         * below.
         */
        ON(0x00), OFF(0x01);

        private final int code;

        OnOffMode(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    public enum EnabledState {
        Disabled(0x00), Enabled(0x01);

        private final int code;

        EnabledState(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    public enum ToggleState {
        Disabled(0x00), Enabled(0x01);

        private final int code;

        ToggleState(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }
}
