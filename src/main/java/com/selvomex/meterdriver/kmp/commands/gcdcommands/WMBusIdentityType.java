/*
 * Lists the two-byte identity type codes carried in add requests and extended identity records;
 * Wildcard uses 0xFFFF, the largest value that unsigned two-byte field can hold.
 */
package com.selvomex.meterdriver.kmp.commands.gcdcommands;

import meter.base.IntEnum;
import meter.base.IntEnumMap;

public enum  WMBusIdentityType implements IntEnum<WMBusIdentityType> {
    ModeC_FrameFormatA(0),
    ModeC_FrameFormatB(1),
    ModeC_FrameFormatA_TURBOencoded(2),
    ModeC_FrameFormatB_TURBOencoded(3),
    ModeT1(4),
    Wildcard(0xFFFF);

    public int convert() {return value;}
    /**
     * Uses the same table as the static get.
     */
    public WMBusIdentityType convert(int i){return map.get(i);}
    WMBusIdentityType(int value)
    {
        this.value= value;
    }
    private final int value;
    private static IntEnumMap<WMBusIdentityType> map = new IntEnumMap<>(WMBusIdentityType.class);
    public static WMBusIdentityType get(int value)
    {
        return map.get(value);
    }
}
