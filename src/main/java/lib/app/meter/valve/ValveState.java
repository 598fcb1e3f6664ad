package lib.app.meter.valve;

/**
 * State of a motorised valve as reported in the ValveStatus register (one byte).
 */
public enum ValveState {
    Open((byte) 0),
    Closed((byte) 1),
    Opening((byte) 2),
    Closing((byte) 3),
    ClosedWaitingToOpen((byte) 4),
    ThrottleOpen((byte) 5),
    ThrottleClose((byte) 6),
    ThrottleOpening((byte) 7),
    ThrottleClosing((byte) 8),
    ClosedWaitingToThrottle((byte) 9),
    AtSetPoint((byte) 10),
    GoingToSetPoint((byte) 11),
    Antiscaling((byte) 12),
    Calibrating((byte) 13),
    CalibrationIdle((byte) 14),
    Unknown((byte) 0xFF);

    public final byte code;

    ValveState(byte code) {
        this.code = code;
    }

    /**
     * Codes not listed give Unknown.
     */
    public static ValveState fromCode(byte code) {
        for (ValveState state : values()) {
            if (state.code == code) {
                return state;
            }
        }
        return Unknown;
    }
}
