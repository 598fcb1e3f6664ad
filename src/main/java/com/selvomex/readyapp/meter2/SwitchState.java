/*
 * Switch state with a two-way code mapping: convert() gives the code, while fromCode and
 * convert(int) look it up in LOOKUP.
 */
package com.selvomex.readyapp.meter2;

import meter.base.IntEnum;
import meter.base.IntEnumMap;

public enum SwitchState implements IntEnum<SwitchState> {
    ON(0x00),
    OFF(0x01);

    private final int code;
    /**
     * Enum constants are created before this static field, so LOOKUP is built once all constants
     * exist.
     */
    private static IntEnumMap<SwitchState> LOOKUP = new IntEnumMap<>(SwitchState.class);

    private SwitchState(int code) {
        this.code = code;
    }

    public static SwitchState fromCode(int code) {
        return LOOKUP.get(code);
    }

    @Override
    public int convert() {
        return this.code;
    }

    @Override
    public SwitchState convert(int code) {
        return LOOKUP.get(code);
    }
}
