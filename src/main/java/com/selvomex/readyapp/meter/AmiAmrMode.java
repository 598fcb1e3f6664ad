/*
 * Maps the meter's AMI status bit to a mode: AMI is 0, AMR is 4 and UNKNOWN is -1. The lookup
 * resolves an int back to its constant for both fromValue and convert(int).
 */
package com.selvomex.readyapp.meter;

import meter.base.IntEnum;
import meter.base.IntEnumMap;

public enum AmiAmrMode implements IntEnum<AmiAmrMode> {
    UNKNOWN(-1),
    AMI(0),
    AMR(4);

    private static IntEnumMap<AmiAmrMode> lookup = new IntEnumMap<>(AmiAmrMode.class);
    private final int value;

    AmiAmrMode(int value) {
        this.value = value;
    }

    public static AmiAmrMode fromValue(int value) {
        return lookup.get(value);
    }


    @Override
    public int convert() {
        return this.value;
    }

    @Override
    public AmiAmrMode convert(int value) {
        return lookup.get(value);
    }

}
