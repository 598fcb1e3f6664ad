package app.telegram.decode;

/// Enum MessageDirection. Flag--Indicates the direction of the communication
public enum MessageDirection {
    /// IndicatesADirectionFromTheSlave.
    MSG_FROM_SECONDARY_STATION(0x0),
    /// IndicatesADirectionFromTheMaster.
    MSG_FROM_PRIMARY_STATION(0x1);

    /**
     * Code 0 means the message comes from the secondary station, 1 from the primary.
     */
    MessageDirection(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    int code;
}
