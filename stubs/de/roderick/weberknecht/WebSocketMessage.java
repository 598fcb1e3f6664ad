package de.roderick.weberknecht;

/**
 * Stand-in for the router's WebSocket library (a weberknecht fork): WebSocketMessage.
 */
public class WebSocketMessage {
    private final byte[] data;

    public WebSocketMessage(byte[] data) {
        this.data = data;
    }

    /** The message payload. */
    public byte[] getData() {
        return data;
    }
}
