package app.telegram.decode;

/// Enum NoReplyKind. Link layer functions that expect no reply.
public enum NoReplyKind {
    /// SendNoReply
    SND_NR(0x4),
    /// AccessNoReply
    ACC_NR(0x7);

    /**
     * Code is the link-layer function value, 0x4 or 0x7.
     */
    NoReplyKind(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    int code;
}
