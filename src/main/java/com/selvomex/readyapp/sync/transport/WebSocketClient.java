/*
 * Implements RouterClient over a web socket. connect installs event callbacks and waits up to 10
 * seconds for the open event. sendCommand encodes a command with MessageHandler, sends it and
 * blocks up to 300 seconds until the callbacks deliver a decoded reply or an error. The callbacks
 * hand results back through the response, lastError and connected fields and two latches. A reply
 * is accepted only when its commandId matches the request, router error replies are mapped to
 * application exceptions, and every exception leaves sendCommand unchecked.
 */
package com.selvomex.readyapp.sync.transport;

import com.selvomex.readyapp.error.BaseAppException;
import com.selvomex.readyapp.error.DataException;
import com.selvomex.readyapp.error.DefaultAppException;
import com.selvomex.readyapp.error.DeviceException;
import com.selvomex.readyapp.error.ProtocolException;
import com.selvomex.readyapp.error.StatusCodeException;
import com.selvomex.readyapp.mapper.GsonProvider;
import com.selvomex.readyapp.server.dto.ErrorMessageData;
import com.selvomex.readyapp.sync.SyncSession;
import com.selvomex.readyapp.sync.router.command.Command;

import app.util.AppLog;

import de.roderick.weberknecht.WebSocket;
import de.roderick.weberknecht.WebSocketEventHandler;
import de.roderick.weberknecht.WebSocketException;
import de.roderick.weberknecht.WebSocketMessage;

import java.net.HttpURLConnection;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class WebSocketClient implements RouterClient
{
    /**
     * Closed by close; connect installs the event handler on it.
     */
    private WebSocket socket;
    private String targetId;
    /**
     * sourceId and targetId go to MessageHandler.encode, which expects each to be base64 of 16
     * bytes.
     */
    private String sourceId;
    private String sessionKey;
    /**
     * Set by onOpen and cleared by onError and onClose. _sendCommand connects first whenever it is
     * false.
     */
    private boolean connected;
    /**
     * The failure recorded by a callback, read by _sendCommand after its wait ends.
     */
    private Exception lastError;
    /**
     * Set by onBinaryMessage once a whole frame has been decoded; stays null while fragments are
     * still arriving.
     */
    private Command response;

    /**
     * Replaced before each send. The callbacks read this field at call time, so they always
     * release the latch of the current request.
     */
    private CountDownLatch responseLatch = new CountDownLatch(1);

    public WebSocketClient(WebSocket socket, String targetId, String sourceId, String sessionKey)
    {
        this.socket = socket;
        this.targetId = targetId;
        this.sourceId = sourceId;
        this.sessionKey = sessionKey;
    }

    public void close()
    {
        if (socket != null)
        {
            socket.close();
        }
    }

    /**
     * InterruptedException becomes a StatusCodeException. ProtocolException and BaseAppException
     * pass through unchanged. StatusCodeException and every other exception are wrapped in a new
     * StatusCodeException.
     */
    public Command sendCommand(Command command, SyncSession.SyncTask task)
    {
        try
        {
            try
            {
                return _sendCommand(command, task);
            }
            catch (InterruptedException ex)
            {
                throw new StatusCodeException("Router listening thread interrupted");
            }
            catch (ProtocolException ex)
            {
                throw ex;
            }
            catch (BaseAppException ex)
            {
                throw ex;
            }
            catch (StatusCodeException ex)
            {
                throw new StatusCodeException(ex);
            }
            catch (Exception ex)
            {
                throw new StatusCodeException(ex);
            }
        }
        catch (Throwable ex)
        {
            // The interface method declares no checked exceptions, so they are rethrown undeclared
            throw sneakyThrow(ex);
        }
    }

    /**
     * Returns after the open event or after 10 seconds without throwing on timeout; callers check
     * connected to see which happened.
     */
    public void connect(final SyncSession.SyncTask task) throws StatusCodeException, InterruptedException
    {
        long timeoutSeconds = 10;

        final CountDownLatch connectLatch = new CountDownLatch(1);

        // Reset state
        response = null;
        lastError = null;
        connected = false;
        // Clears any half-assembled frame left from an earlier connection, since MessageHandler's
        // buffer is static.
        MessageHandler.reset();

        // Subscribe to web socket events
        socket.setEventHandler(new WebSocketEventHandler()
        {
            @Override
            public void onMessage(WebSocketMessage frame)
            {
                // A text frame releases the waiter without setting response. Unless lastError was
                // set, _sendCommand then ends with its "did not receive valid command" error.
                responseLatch.countDown();
            }

            @Override
            public void onOpen()
            {
                connected = true;
                connectLatch.countDown();
            }

            @Override
            public void onError(int code, String reason)
            {
                // Only the response latch is released, so an error before the socket opens leaves
                // connect waiting out its 10 seconds.
                connected = false;
                lastError = new ProtocolException(code, reason);
                responseLatch.countDown();
            }

            @Override
            public void onBinaryMessage(WebSocketMessage frame)
            {
                try
                {
                    if (task != null && task.isCancelled())
                    {
                        throw new DataException();
                    }

                    // Returns null for partial fragments, which leaves the waiter blocked until
                    // the final fragment completes the frame.
                    response = MessageHandler.receivePart(sessionKey, frame.getData(), task);
                }
                catch (Exception e)
                {
                    // Failures, cancellation included, are stored for _sendCommand and release it
                    // at once.
                    lastError = e;
                    responseLatch.countDown();
                }

                if (response != null)
                {
                    responseLatch.countDown();
                }
            }

            @Override
            public void onClose()
            {
                // Releases both latches, so neither connect nor a pending send waits out its
                // timeout after the socket closes.
                connected = false;
                connectLatch.countDown();
                responseLatch.countDown();
            }
        });

        // Connect
        try
        {
            socket.connect();
        }
        catch (WebSocketException e)
        {
            // A connection failure keeps the socket's status code.
            throw new StatusCodeException(e.getMessage(), e.getStatusCode());
        }

        connectLatch.await(timeoutSeconds, TimeUnit.SECONDS);
    }

    private Command _sendCommand(Command command, SyncSession.SyncTask task)
            throws Exception
    {
        // Connect if we are not already connected
        if (!connected)
        {
            // A failed connect shows up only through connected and lastError, which are checked
            // just below.
            connect(task);
        }

        // If we have a valid connection we send the command
        if (connected)
        {
            // Serialize
            byte[] commandBytes = MessageHandler.encode(sessionKey, sourceId, targetId, command);

            // Send command
            response = null;
            // Replaced before the send, so a fast reply counts down this new latch and not the old
            // one, and a stale response cannot pass as this reply.
            responseLatch = new CountDownLatch(1);
            socket.send(commandBytes);

            // Wait for response
            boolean respTimeout = !responseLatch.await(300, TimeUnit.SECONDS); // 5 min timeout
            // A reply counts only when the wait did not time out and a whole frame was decoded.
            if (!respTimeout && response != null)
            {
                // The router must echo the request's random commandId; anything else is rejected
                // below as unexpected.
                if (response.commandId.equals(command.commandId))
                {
                    switch (response.commandType)
                    {
                        case Response:
                            // Everything's cool!
                            return response;

                        case Exception:
                        {
                            // For Exception replies, the data field holds an error object whose
                            // message text selects the exception type. A missing message falls
                            // through to the ProtocolException at the end.
                            ErrorMessageData errorMessageData = GsonProvider.getGson().fromJson(response.data, ErrorMessageData.class);
                            String errorMessage = (errorMessageData != null) ? errorMessageData.getMessage() : null;

                            if (errorMessage != null)
                            {
                                if ("VERSION_MISMATCH".equals(errorMessage))
                                {
                                    AppLog.logVerbose("WebSocketClient", "Version mismatch between app and server");
                                    throw new DefaultAppException();
                                }
                                else if ("METER_UNKNOWN".equals(errorMessage) || "METER_NOT_INSTALLED".equals(errorMessage) || "METER_IN_USE".equals(errorMessage) ||
                                        "EXCHANGE_TIME_TO_EARLY".equals(errorMessage) || "EXCHANGE_TIME_TO_LATE".equals(errorMessage))
                                {
                                    AppLog.logVerbose("WebSocketClient", "Meter exchange failed: " + errorMessage);
                                    throw new DeviceException(errorMessage);
                                }
                                else if ("INTERNAL_SERVER_ERROR".equals(errorMessage))
                                {
                                    AppLog.logVerbose("WebSocketClient", "Internal server error");
                                    // Reported with HTTP status 500.
                                    throw new StatusCodeException(errorMessage, HttpURLConnection.HTTP_INTERNAL_ERROR);
                                }
                            }

                            // Unrecognized errors are reported as a protocol exception
                            AppLog.logVerbose("WebSocketClient", "Router returned error message: " + errorMessage);
                            throw new ProtocolException("Router error: " + errorMessage);
                        }

                        // Message and Command types are not valid replies here.
                        default:
                        {
                            AppLog.logVerbose("WebSocketClient", "Unsupported command type in response from Router: " + response.commandType);
                            throw new ProtocolException("Unsupported command type in response from Router.");
                        }
                    }
                }

                AppLog.logVerbose("WebSocketClient", "Received command has unexpected commandId. Recieved: " + response.commandId + ", Expected: " + command.commandId);
                throw new ProtocolException("Received command has unexpected commandId.");
            }

            // Throw error we got while waiting for response
            if (lastError != null)
            {
                // Errors recorded by callbacks surface here when no usable reply arrived. For
                // example, a cancelled task yields its DataException.
                if (lastError instanceof DataException)
                {
                    throw (DataException) lastError;
                }
                else if (lastError instanceof ProtocolException)
                {
                    throw (ProtocolException) lastError;
                }

                throw lastError;
            }

            // Timeout
            if (respTimeout)
            {
                // Reached when 300 seconds passed with no callback releasing the latch.
                throw new StatusCodeException("Timeout listening for data from Router");
            }

            // Unexpected response
            throw new StatusCodeException("Did not receive valid command from router");
        }
        else if (lastError != null)
        {
            // Set when onError fired during connect; otherwise the generic message below is used.
            throw lastError;
        }

        throw new StatusCodeException("Could not connect to READy Router. Unknown error.");
    }

    /**
     * T is inferred as RuntimeException at the call site, so the compiler asks for no declaration,
     * and the erased cast lets the original checked exception propagate unchanged. Returning
     * RuntimeException lets callers write throw sneakyThrow(ex).
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        throw (T) thrown;
    }
}
