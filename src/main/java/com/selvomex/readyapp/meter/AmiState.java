/*
 * On/off value written to the RFAMIState register, where OFF is 0 and ON is 1; lookup turns an int
 * back into its constant.
 */
package com.selvomex.readyapp.meter;

import meter.base.IntEnum;
import meter.base.IntEnumMap;

public enum AmiState implements IntEnum<AmiState> {
    OFF(0),
    ON(1);

    private static IntEnumMap<AmiState> lookup = new IntEnumMap<>(AmiState.class);
    private final int value;

    AmiState(int value) {
        this.value = value;
    }

    @Override
    public int convert() {
        return this.value;
    }

    @Override
    public AmiState convert(int value) {
        return lookup.get(value);
    }
}
