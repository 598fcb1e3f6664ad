package de.roderick.weberknecht;

/**
 * Stand-in for the router's WebSocket library (a weberknecht fork): WebSocketException,
 * carrying a status code.
 */
public class WebSocketException extends Exception {
    private final int code;

    public WebSocketException(String message, int code, Throwable cause) {
        super(message, cause);
        this.code = code;
    }

    /** The status code of the failure. */
    public int getStatusCode() {
        return code;
    }
}
