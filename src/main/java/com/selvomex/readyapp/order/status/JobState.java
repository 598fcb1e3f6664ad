/*
 * Lists the lifecycle states of an order job with integer codes. OrderMeter stores these codes in
 * command status rows and compares them via convert().
 */
package com.selvomex.readyapp.order.status;

import meter.base.IntEnum;
import meter.base.IntEnumMap;

public enum JobState implements IntEnum<JobState> {

    RUNNING(0),
    TIMEOUT(1),
    CANCELED(2),
    FAILED(3),
    DONE(4),
    ;

    private final int code;

    JobState(int code) {
        this.code = code;
    }

    @Override
    public int convert() {
        return code;
    }

    private static IntEnumMap<JobState> stateLookup = new IntEnumMap<>(JobState.class);

    @Override
    public JobState convert(int value) {
        return stateLookup.get(value);
    }
}
