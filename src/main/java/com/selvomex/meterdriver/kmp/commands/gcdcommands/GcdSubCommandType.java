/*
 * Lists the one-byte sub-command codes that open every GCD payload in this package, and maps a
 * received byte back to its constant through a shared ByteEnumMap.
 */
package com.selvomex.meterdriver.kmp.commands.gcdcommands;

import meter.base.ByteEnum;
import meter.base.ByteEnumMap;

public enum GcdSubCommandType implements ByteEnum<GcdSubCommandType> {
    AddWMBusIdentityToList(0x01),
    RemoveWMBusIdentityFromList(0x02),
    GetWMBusIdentityList(0x04),
    GetWMBusIdentitySettings(0x05),
    StartSystemConnect(0x10),
    StartWMBusIdentitySearch(0x11),
    SystemConnectionStatus(0x12);

    public byte convert(){ return value;}
    /**
     * Ignores the constant it is called on and looks the byte up in the same table as fromValue.
     */
    public GcdSubCommandType convert(byte b){return lookup.get(b);}
    private static ByteEnumMap<GcdSubCommandType> lookup = new ByteEnumMap<GcdSubCommandType>(GcdSubCommandType.class);

    GcdSubCommandType(int value)
    {
        this.value = (byte)value;
    }
    private final byte value;

    public static GcdSubCommandType fromValue(byte value)
    {
        return lookup.get(value);
    }
}
