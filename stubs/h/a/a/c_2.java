package h.a.a;

/**
 * Stand-in for the router's minified WebSocket library (a weberknecht fork): the event handler
 * (WebSocketEventHandler). Called by h.a.a.b, which hands on to Java-WebSocket.
 */
public interface c_2 {
    /** A text message arrived. */
    void a(f_2 message);

    /** The connection is open. */
    void b();

    /** The connection failed, with a status code and reason. */
    void a(int code, String reason);

    /** A binary message arrived. */
    void b(f_2 message);

    /** The connection is closed. */
    void a();
}
