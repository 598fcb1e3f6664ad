package h.a.a;

/**
 * Stand-in for the router's minified WebSocket library (a weberknecht fork): WebSocketMessage.
 */
public class f_2 {
    private final byte[] data;

    public f_2(byte[] data) {
        this.data = data;
    }

    /** The message payload. */
    public byte[] a() {
        return data;
    }
}
