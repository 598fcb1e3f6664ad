/*
 * Enumerates order error causes, each with a fixed integer code, and maps codes back to constants
 * through a shared IntEnumMap.
 */
package com.selvomex.readyapp.order.status;

import meter.base.IntEnum;
import meter.base.IntEnumMap;

public enum ErrorCode implements IntEnum<ErrorCode> {

    COULD_NOT_FIND_ADDRESS_FOR_MODULE(0),
    MODULE_COULD_NOT_BE_UPDATED(1),
    COULD_NOT_SET_FREQUENCIES(2),
    COULD_NOT_SET_VALVE_MODE(3),
    COULD_NOT_GET_VALUE(4),
    COULD_NOT_SET_VALUE(5),
    COMMUNICATION_ERROR(6),
    COULD_NOT_CLEAR_INFOCODE(7),
    INVALID_FREQUENCY(8),
    COULD_NOT_CONNECT(9),
    COULD_NOT_ENABLE_AMI(10),

    UNKNOWN(9999);

    private final int code;

    ErrorCode(int code) {
        this.code = code;
    }

    /**
     * fromCode and convert(int) both resolve through this one map, so they return the same
     * constant for the same code. The codes in use are 0 to 10 plus 9999.
     */
    private static IntEnumMap<ErrorCode> lookup = new IntEnumMap<>(ErrorCode.class);

    public static ErrorCode fromCode(int code){
        return ErrorCode.lookup.get(code);
    }

    @Override
    public int convert() {
        return code;
    }

    @Override
    public ErrorCode convert(int value) {
        return lookup.get(value);
    }
}
