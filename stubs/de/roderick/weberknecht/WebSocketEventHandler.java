package de.roderick.weberknecht;

/**
 * Stand-in for the router's WebSocket library (a weberknecht fork): the event handler
 * (WebSocketEventHandler). Called by WebSocket, which hands on to Java-WebSocket.
 */
public interface WebSocketEventHandler {
    /** A text message arrived. */
    void onMessage(WebSocketMessage message);

    /** The connection is open. */
    void onOpen();

    /** The connection failed, with a status code and reason. */
    void onError(int code, String reason);

    /** A binary message arrived. */
    void onBinaryMessage(WebSocketMessage message);

    /** The connection is closed. */
    void onClose();
}
