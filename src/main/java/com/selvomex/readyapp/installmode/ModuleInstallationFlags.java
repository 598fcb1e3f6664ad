/*
 * Reads single bits of the ModuleInstallationsReq byte through ByteConverter, and supplies the two
 * values written to request a mode change.
 */
package com.selvomex.readyapp.installmode;

import meter.base.ByteConverter;

// Bit flags of the ModuleInstallationsReq register
public class ModuleInstallationFlags {
    static boolean isTransmitting(byte value) {
        return ByteConverter.bitSet(value, 0);
    }

    static boolean isCallEnabled(byte value) {
        return ByteConverter.bitSet(value, 1);
    }

    static boolean isSupported(byte value) {
        return ByteConverter.bitSet(value, 2);
    }

    static boolean isUnavailable(byte value) {
        return ByteConverter.bitSet(value, 7);
    }

    /**
     * Formats all four flags into one log line; both installation-mode commands use it after each
     * read.
     */
    public static String describe(byte installationsReq) {
        return String.format("ModuleInstallationsReq: {Transmitting: %s, CALL enabled: %s, Supported: %s, Unavailable: %s}", isTransmitting(installationsReq), isCallEnabled(installationsReq), isSupported(installationsReq), isUnavailable(installationsReq));
    }

    /**
     * SetInstallationModeCommand writes this before the enable value when the module is already
     * transmitting.
     */
    public static byte getDisableValue() {
        return 1;
    }

    public static byte getEnableValue() {
        return 2;
    }
}
