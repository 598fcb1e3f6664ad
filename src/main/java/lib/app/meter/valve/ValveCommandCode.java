package lib.app.meter.valve;

/**
 * Value written to the ValveMode register to move a valve.
 */
public enum ValveCommandCode {
    Open((byte) 0),
    Close((byte) 1),
    Throttle((byte) 2),
    OpenValidation((byte) 3),
    Unknown((byte) 0xFF);

    public final byte code;

    ValveCommandCode(byte code) {
        this.code = code;
    }

    /**
     * Codes not listed give Unknown.
     */
    public static ValveCommandCode fromCode(byte code) {
        for (ValveCommandCode command : values()) {
            if (command.code == code) {
                return command;
            }
        }
        return Unknown;
    }
}
