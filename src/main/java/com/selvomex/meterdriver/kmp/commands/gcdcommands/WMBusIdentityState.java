/*
 * Gives the one-byte state stored at the end of each 13-byte extended identity record. The codes
 * are 0, 1, 2 and 4, with no constant for 3, and fromValue maps a received byte back through a
 * ByteEnumMap.
 */
package com.selvomex.meterdriver.kmp.commands.gcdcommands;

import meter.base.ByteEnum;
import meter.base.ByteEnumMap;

public enum WMBusIdentityState implements ByteEnum<WMBusIdentityState> {
    Added(0),

    Searching(1),

    Tracking(2),

    Blacklisted(4);

    public byte convert(){ return value;}
    public WMBusIdentityState convert(byte b){return lookup.get(b);}
    private static ByteEnumMap<WMBusIdentityState> lookup = new ByteEnumMap<WMBusIdentityState>(WMBusIdentityState.class);

    WMBusIdentityState(int value)
    {
        this.value = (byte)value;
    }
    private final byte value;

    public static WMBusIdentityState fromValue(byte value)
    {
        return lookup.get(value);
    }
}
