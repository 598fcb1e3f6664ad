package h.a.a;

/**
 * Stand-in for the router's minified WebSocket library (a weberknecht fork): WebSocketException,
 * carrying a status code.
 */
public class d_2 extends Exception {
    private final int code;

    public d_2(String message, int code, Throwable cause) {
        super(message, cause);
        this.code = code;
    }

    /** The status code of the failure. */
    public int a() {
        return code;
    }
}
