/*
 * Connects to a meter in one of two ways and then exchanges command packets with it: over an
 * optical eye device, or over radio through a converter device. The blocking open and send methods
 * start an asynchronous step, then wait on a latch that a ResponseListener or ResponsesListener
 * releases. The radio setup moves forward through converter callbacks, routed by whichever
 * listener adapter is registered: handshake request, key frame from the meter, derived session
 * key, session OPEN, state OPEN, a tunnelled GetRadioStateRequest, and finally a
 * ModuleTypeResponse that sets initialized. After that, dispatchRequest either writes optical
 * frames directly or runs a worker thread that sends request fragments one by one and waits for a
 * matching header for each. Failures go through notifyFailure to the current callback and can
 * reset all shared state; a main-looper timeout check and a CountDownTimer retry loop put a bound
 * on setup.
 */
package com.selvomex.readyapp.connection;

import android.content.Context;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;

import com.selvomex.androidutils.reader.ConnectDeviceType;
import com.selvomex.androidutils.reader.ReaderDevice;
import com.selvomex.androidutils.reader.ReaderDeviceCallback;
import com.selvomex.androidutils.reader.ReaderDeviceCallbackAdapter;
import com.selvomex.androidutils.reader.ReaderManager;
import com.selvomex.readyapp.App;
import com.selvomex.readyapp.AppConfig;
import com.selvomex.readyapp.error.WrappedException;
import com.selvomex.readyapp.util.TextUtils2;

import app.serial.FrameBuilder;
import app.util.AppLog;
import mbus.usb.PacketAssembler;
import app.crypto.AesCmac;
import app.meter.reader.model.DeviceAddress;
import app.meter.reader.model.MeterReading;
import app.errors.DeviceTimeoutException;
import app.meter.identity.Codec;
import app.meter.identity.RequestBuilder;
import app.module.GetRadioStateRequest;
import app.module.ModuleTypeResponse;
import app.telegram.model.AckPacket;
import app.telegram.model.KmpLinkLayer;
import app.telegram.model.KmpPacket;
import app.telegram.model.KmpPhysicalLayer;
import reader.protocol.command.ErrorResponse;
import reader.protocol.command.FrameInfoResponse;
import reader.protocol.command.HeaderResponse;
import reader.protocol.command.KmpTunnelCommand;
import reader.protocol.command.NakResponse;
import reader.protocol.command.SecuritySessionCommand;
import reader.protocol.command.StateResponse;
import reader.protocol.command.TransparentCommand;
import reader.protocol.command.TransparentNowCommand;
import telegram.ConnectionCommand;
import telegram.TelegramSnapshot;
import meter.base.ByteArrays;
import meter.base.ByteConverter;
import meter.base.ByteStringDecoder;
import app.telegram.decode.TypeATelegram;
import app.telegram.decode.WMBusFrame;
import app.link.command.HandshakeCommand;
import app.link.command.KeyFrame;
import app.link.fragment.ControlFragment;
import app.link.fragment.Fragment2;
import app.link.fragment.FragmentSplitter;
import app.link.fragment.KmpFrame;
import app.link.fragment.RequestCollection;
import app.link.fragment.ResponseCollection;
import app.link.fragment.SequenceCounter;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * Acts both as the connection API and as a reader callback. registerListeners keeps this object
 * plus exactly one adapter registered with the converter; the converter-session path instead adds
 * single adapters directly.
 */
public class KmpCommunicationManager implements KmpConnection, ReaderDeviceCallback {
    private static final String TAG = "KmpCommunicationManager";


    /**
     * Selects which listener callbacks act (each adapter returns early on the wrong type) and how
     * dispatchRequest sends. After reset it is Unknown, and dispatchRequest then sends nothing and
     * calls no callback.
     */
    ConnectionType connectionType = ConnectionType.Unknown;

    /**
     * Created lazily on the main looper and reused; cancelStartTimeoutCheck clears every pending
     * check on it, so at most the latest timeout check stays scheduled.
     */
    private Handler timeoutHandler = null;
    /**
     * Number of retry countdowns started since the last reset; startRetryCountdown refuses a
     * seventh and reports InitializationFailed instead. Only reset sets it back to 0.
     */
    private int retryCount = 0;


    /**
     * Parts of multi-part frames are kept here between parsePacket calls.
     */
    private final Queue<FrameInfoResponse> pendingFrames = new LinkedList<>();
    /**
     * Shared by the FragmentSplitter in startKmpTunnel, which takes fragment sequences from it,
     * and by handleHeaderResponse, which accepts a header only when its status equals the
     * counter's current value. reset clears it.
     */
    private final SequenceCounter frameCounter = new SequenceCounter();
    /**
     * Set to true only when a ModuleTypeResponse arrives during setup. It gates dispatchRequest,
     * makes the timeout check and retry countdown do nothing, and picks the 5 s optical command
     * timeout.
     */
    private boolean initialized;


    /**
     * True from the start of an open call until success, timeout or reset. While it is set,
     * further open calls return at once without calling their listener, so a blocking caller waits
     * out its whole latch timeout.
     */
    private boolean connecting;


    /**
     * Never assigned in this class, yet every send, listener change and device lookup goes through
     * it, so it must be non-null before any other method here runs.
     */
    ReaderManager converter;
    private ReaderDevice readerDevice;

    /**
     * Runs through 0..126 via nextSendSequence; reset sets it to 0.
     */
    private byte sendSequence;
    /**
     * Fourteen random bytes made for each handshake request; they must still be held when the
     * meter's key frame arrives, because deriveSessionKey concatenates them with that frame's
     * nonce.
     */
    private byte[] nonce1;

    /**
     * The CMAC-derived session key. When it is non-null, an OPEN may have reached the converter,
     * so reset sends a CLOSE before clearing it.
     */
    byte[] sessionEncryptionKey;
    /**
     * Goes up by one for each derived session key, running 1..127 and then back to 1; reset does
     * not clear it. OPEN, CLOSE and every tunnel fragment carry the current value.
     */
    private byte c2SessionCounter = 0;
    /**
     * True only on the sendRequest path. When a retry countdown expires and this flag is set, the
     * converter reports an awaiting upload and it is not the first run, setup fails instead of
     * retrying.
     */
    private boolean instantConnect = false;

    private KmpCommunicationDevice kmpCommunicationDevice;
    /**
     * A fresh token for each tunnel run. Cancelling it makes the worker's throwIfCancelled throw
     * CancellationException, and the worker then ends without notifying anyone.
     */
    private CancellationToken asyncCommandQueue;
    private Thread asyncCommandThread;

    /**
     * Receives the setup outcome (module type or error). dispatchRequest clears it and sets
     * meterCallback, so errors after setup go to the command caller.
     */
    private ResponseListener connectionCallback;
    private ResponsesListener meterCallback;

    /**
     * Hands a header from the converter callback thread to the tunnel worker. Before each send the
     * worker makes a new latch and nulls kmpResponse; handleHeaderResponse stores the header first
     * and then counts down.
     */
    private CountDownLatch frameLatch;
    private HeaderResponse kmpResponse;
    /**
     * notifyFailure creates it on entry and counts it down on exit. A failing
     * sendCommandsWithProgress waits up to 200 ms on it so that a failure report in progress,
     * including any reset, can finish first.
     */
    private CountDownLatch failureLatch;
    /**
     * The current retry countdown, or null; at most one runs, because starting a new one cancels
     * the old one.
     */
    private CountDownTimer transparentTransmissionRequestTimer;

    /**
     * Fixed instances, so unregisterListeners can remove exactly the adapters that were added
     * earlier.
     */
    TransparentListener transparentListener = new TransparentListener();
    private final TransparentNowListener transparentNowListener = new TransparentNowListener();
    private final PushDataListener pushDataListener = new PushDataListener();
    private final KmRfResponseListener kmRfResponseListener = new KmRfResponseListener();
    OpticalListener opticalListener = new OpticalListener();
    /**
     * When set, and the build flag is on, its sender replaces the newly built tunnel request, and
     * decodeTunnelResponses passes it the response collection. prepareC2Radio clears it.
     */
    private KmpRequestHandler requestHandler = null;

    /**
     * The context must be the App instance, or the cast throws ClassCastException. The inject call
     * is the only setup done here.
     */
    public KmpCommunicationManager(Context context) {
        ((App)context).getAppDatabase().inject(this);
    }


    /*******************************************************************************************************/

    @Override
    public void close() {
        AppLog.logDebug(TAG, "Stopping MBus data");
        // Only stops the MBus data stream; the session state, listeners and callbacks stay as they
        // are until reset.
        converter.stopMbusData();
    }

    @Override
    public synchronized void reset() {
        // The key itself is not logged, only whether one is set.
        AppLog.logInfo(TAG, "resetConnection: sessionEncryptionKey=" + (sessionEncryptionKey != null ? "<set>" : "null")
                + ", readerDevice=" + (readerDevice != null ? readerDevice.getName() : "null")
                + ", meter=" + (kmpCommunicationDevice != null ? kmpCommunicationDevice.meterDevice : "NULL"));

        if (AppConfig.isReleaseBuild && isDeviceAvailable(kmpCommunicationDevice)) {
            Exception exception = new Exception("Only in test-mode");
            exception.fillInStackTrace();
            AppLog.logWarnWithThrowable(TAG, "resetConnection.stack: " + exception, exception);
        }

        // If there's an open C2 session, send a CLOSE for it to the converter
        if (sessionEncryptionKey != null && readerDevice != null && kmpCommunicationDevice != null && kmpCommunicationDevice.meterDevice != null) {
            AppLog.logInfo(TAG, "C2 session exists, attempt to close it");
            // The CLOSE carries the same packed meter address and the counter value that the last
            // OPEN used, because the counter changes only when a new key is derived. The key
            // argument is null.
            SecuritySessionCommand securitySessionCommand = new SecuritySessionCommand(
                    ConnectionCommand.CLOSE,
                    kmpCommunicationDevice.meterDevice.packCodeFirst(),
                    (short) c2SessionCounter,
                    null);

            // Has to go out before readerDevice and the device fields are cleared below, since it
            // needs both of them.
            converter.sendCommand(readerDevice, securitySessionCommand);
        }

		/*
		Reset all local variables
		*/
        connectionCallback = null;
        meterCallback = null;
        // reset is synchronized, and this call can block for up to about 3 s while a live worker
        // is interrupted. The callbacks are nulled just above, so the worker's interrupt failure
        // reaches no listener.
        terminateAsyncCommandThread();
        sendSequence = 0;
        // Removes all five adapters and this object, which stops every converter event from
        // reaching this class until a new registration.
        unregisterListeners();
        connectionType = ConnectionType.Unknown;
        initialized = false;
        connecting = false;
        instantConnect = false;
        readerDevice = null;
        nonce1 = null;
        sessionEncryptionKey = null;
        kmpCommunicationDevice = null;
        retryCount = 0;

        cancelTransparentTransmissionCountdown();

        // Fragment sequences and header matching start again from the counter's reset value on the
        // next tunnel.
        frameCounter.reset();
        AppLog.logInfo(TAG, "resetConnection finished");
    }

    @Override
    public DeviceAddress getMeter() {
        // Passes the stored device to isDeviceAvailable, so the meter is returned only after
        // initialization and when the stored device has a serial number.
        return isDeviceAvailable(kmpCommunicationDevice) ? kmpCommunicationDevice.meterDevice : null;
    }

    /*******************************************************************************************************/

    private void registerListeners(ReaderDeviceCallbackAdapter readerListener) {
        // Unregistering first means that, after this call, exactly this object and the given
        // adapter are registered, whatever was registered before.
        unregisterListeners();

        converter.addConnectionListener(this);
        converter.addConnectionListener(readerListener);
    }

    private void unregisterListeners() {
        converter.removeConnectionListener(transparentListener);
        converter.removeConnectionListener(transparentNowListener);
        converter.removeConnectionListener(pushDataListener);
        converter.removeConnectionListener(kmRfResponseListener);
        converter.removeConnectionListener(opticalListener);
        converter.removeConnectionListener(this);
        AppLog.logInfo(TAG, "unregisterListeners finished");
    }

    /**
     * Stops a running tunnel worker in two steps. Cancelling the token ends a worker that reaches
     * its next loop check. A live thread, for example one waiting on its 1 s header latch or its
     * 100 ms sleep, is interrupted as well. The interrupted worker reports KmpRequestFailed to
     * whatever meterCallback is set at that moment.
     */
    private void terminateAsyncCommandThread() {
        if (asyncCommandQueue != null) {
            asyncCommandQueue.cancel();
        }
        if (asyncCommandThread != null && asyncCommandThread.isAlive()) {
            AppLog.logInfo(TAG, "Attempting to terminate AsyncCommandThread");

            if (AppConfig.isReleaseBuild) {
                Exception exception = new Exception("Only in test-mode");
                exception.fillInStackTrace();
                AppLog.logWarnWithThrowable(TAG, "KmpCommunicationManager.terminateAsyncCommandThread, asyncCommandThread.isAlive is true. Call stack: " + exception, exception);
            }

            final CountDownLatch terminated = new CountDownLatch(1);
            // A helper thread does the interrupt and the join of up to 3 s, and the caller waits
            // on the latch for at most 3 s. Each wait is bounded on its own.
            new Thread() {
                @Override
                public void run() {
                    if (asyncCommandThread != null && asyncCommandThread.isAlive()) {
                        AppLog.logInfo(TAG, "Interrupting AsyncCommandThread");
                        asyncCommandThread.interrupt();
                        try {
                            asyncCommandThread.join(3000);
                            AppLog.logInfo(TAG, "AsyncCommandThread terminated");
                        } catch (InterruptedException e) {}
                    }
                    terminated.countDown();
                }
            }.start();
            try {
                terminated.await(3, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
            }
            AppLog.logInfo(TAG, "Terminated AsyncCommandThread");
        }
        AppLog.logInfo(TAG, "terminateAsyncCommandThread finished");
    }

    /*******************************************************************************************************/

    /**
     * Init connection sequence over the optical eye.
     *
     * @param timeoutSec total timeout period in seconds which to try to establish
     *                   the connection in.
     * @return the module type reported by the meter.
     */
    @Override
    public ModuleTypeResponse openRequest(int timeoutSec)  {
        // Blocking wrapper around openOpticalSession. One-element arrays serve as writable holders
        // for the anonymous listener, and the latch opens on the first response or error.
        try {
            final CountDownLatch countDownLatch = new CountDownLatch(1);
            final ModuleTypeResponse[] moduleType = new ModuleTypeResponse[1];
            final ConnectionError[] failure = new ConnectionError[1];

            openOpticalSession(timeoutSec, new ResponseListener() {
                @Override
                public void onResponse(ModuleTypeResponse moduleTypeResponse) {
                    moduleType[0] = moduleTypeResponse;
                    countDownLatch.countDown();
                }

                @Override
                public void onError(ConnectionError error) {
                    failure[0] = error;
                    countDownLatch.countDown();
                }
            });

            // The wait is two seconds longer than timeoutSec, so the main-looper timeout check,
            // which fires at timeoutSec and reports InitializationFailed, normally comes first. If
            // a connection is already in progress, openOpticalSession returns without calling back and this
            // wait runs out.
            countDownLatch.await(timeoutSec + 2, TimeUnit.SECONDS);

            // No module type means an error was reported or the wait ran out. With no recorded
            // error the exception carries InitializationFailed.
            if (moduleType[0] == null) {
                AppLog.logVerbose(TAG, "initConnection failed: " + (failure[0] != null ? failure[0] : "Unknown error in initialization."));
                throw new WrappedException(failure[0] != null ? failure[0]
                        : ConnectionError.InitializationFailed);
            }

            return moduleType[0];
        } catch (Throwable throwable) {
            // InterruptedException from the await and the WrappedException built above both leave
            // unchanged through sneakyThrow, without a checked-exception declaration.
            throw sneakyThrow(throwable);
        }
    }

    /**
     * Init connection sequence.
     *
     * @param timeoutSec           total timeout period in seconds which to try to establish
     *                             the connection in.
     * @param meterKmpCommunicationDevice KmpCommunicationDevice to establish connection with.
     */
    @Override
    public ModuleTypeResponse openRequestFor(int timeoutSec,
                                             KmpCommunicationDevice meterKmpCommunicationDevice) {
        // Chooses the setup path from the device. A known meter address starts the radio handshake
        // at once. A serial number alone first listens for a radio frame with that serial to learn
        // the address. With neither, the call throws straight away.
        try {
            AppLog.logInfo(TAG, "initConnection");

            if (meterKmpCommunicationDevice == null) {
                throw new IllegalArgumentException("KmpCommunicationDevice can't be null");
            }

            final CountDownLatch countDownLatch = new CountDownLatch(1);
            final ModuleTypeResponse[] moduleType = new ModuleTypeResponse[1];
            final ConnectionError[] failure = new ConnectionError[1];

            ResponseListener responseListener = new ResponseListener() {
                @Override
                public void onResponse(ModuleTypeResponse moduleTypeResponse) {
                    moduleType[0] = moduleTypeResponse;
                    countDownLatch.countDown();
                }

                @Override
                public void onError(ConnectionError error) {
                    failure[0] = error;
                    countDownLatch.countDown();
                }
            };

            if (meterKmpCommunicationDevice.meterDevice != null) {
                openC2RadioSession(timeoutSec, responseListener, meterKmpCommunicationDevice);
            } else if (meterKmpCommunicationDevice.serialNumber != null) {
                openConverterSession(timeoutSec, responseListener, meterKmpCommunicationDevice);
            } else {
                // No listener has run yet at this point, so failure[0] is null and the error is
                // always InitializationFailed.
                throw new WrappedException(failure[0] != null ? failure[0]
                        : ConnectionError.InitializationFailed);
            }

            countDownLatch.await(timeoutSec + 2, TimeUnit.SECONDS);

            if (moduleType[0] == null) {
                AppLog.logVerbose(TAG, "initConnection failed: " + (failure[0] != null ? failure[0] : "Unknown error in initialization."));
                throw new WrappedException(failure[0] != null ? failure[0] : ConnectionError.InitializationFailed);
            }

            return moduleType[0];
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    @Override
    public ModuleTypeResponse openSessionFor(int timeoutSec,
                                             KmpCommunicationDevice meterKmpCommunicationDevice) {
        // Opens only through the converter path, so the device must have a non-blank serial
        // number; otherwise it throws InitializationFailed before anything is sent.
        try {
            AppLog.logInfo(TAG, "initInstantConnection");

            final CountDownLatch countDownLatch = new CountDownLatch(1);
            final ModuleTypeResponse[] moduleType = new ModuleTypeResponse[1];
            final ConnectionError[] failure = new ConnectionError[1];

            ResponseListener responseListener = new ResponseListener() {
                @Override
                public void onResponse(ModuleTypeResponse moduleTypeResponse) {
                    moduleType[0] = moduleTypeResponse;
                    countDownLatch.countDown();
                }

                @Override
                public void onError(ConnectionError error) {
                    failure[0] = error;
                    countDownLatch.countDown();
                }
            };

            if (TextUtils2.isNullOrBlank(meterKmpCommunicationDevice.serialNumber)) {
                throw new WrappedException(failure[0] != null ? failure[0]
                        : ConnectionError.InitializationFailed);
            } else {
                openConverterSession(timeoutSec, responseListener, meterKmpCommunicationDevice);
            }

            final long timeout = timeoutSec + 2;
            try {
                // Unlike the other open methods, an interrupt is only logged here, and the method
                // goes on to report the outcome recorded so far.
                countDownLatch.await(timeout, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                AppLog.logDebug(TAG, "Interrupted!");
            }

            if (moduleType[0] == null) {
                AppLog.logVerbose(TAG, "initConnection failed: " + (failure[0] != null ? failure[0] : "Unknown error in initialization."));
                throw new WrappedException(failure[0] != null ? failure[0] : ConnectionError.InitializationFailed);
            }

            return moduleType[0];
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    @Override
    public ModuleTypeResponse sendRequest(TelegramSnapshot kmRfResponse,  KmpCommunicationDevice meterKmpCommunicationDevice) {
        // Starts setup from a radio frame the caller already received. The frame must be a
        // FrameInfoResponse whose more flag is set.
        try {
            AppLog.logInfo(TAG, "connectNow");

            if (kmRfResponse instanceof FrameInfoResponse == false)
                throw new IllegalArgumentException("kmRfResponse is not a PushDataResponse!");

            // When this check fails, isAckResponse also reports ConverterFailedCommand to whatever
            // callback is still set from earlier use, before this call's own listener exists.
            if (!isAckResponse(kmRfResponse))
                throw new IllegalArgumentException("kmRfResponse is not ACK");

            final CountDownLatch countDownLatch = new CountDownLatch(1);
            final ModuleTypeResponse[] moduleType = new ModuleTypeResponse[1];
            final ConnectionError[] failure = new ConnectionError[1];

            ResponseListener responseListener = new ResponseListener() {
                @Override
                public void onResponse(ModuleTypeResponse moduleTypeResponse) {
                    moduleType[0] = moduleTypeResponse;
                    countDownLatch.countDown();
                }

                @Override
                public void onError(ConnectionError error) {
                    failure[0] = error;
                    countDownLatch.countDown();
                }
            };

            // prepareC2Radio calls reset, which clears kmpCommunicationDevice and instantConnect,
            // so both are set after it.
            prepareC2Radio(responseListener);
            kmpCommunicationDevice = meterKmpCommunicationDevice;
            instantConnect = true;

            // With an upload awaiting, the given frame is used at once to send the handshake-now
            // request. Otherwise the full radio handshake runs with its 99 s retry countdowns.
            if (converter.hasBcuAwaitingUpload()) {
                AppLog.logInfo(TAG, "Connected to a instant connect compatible C2Converter");
                initConverterConnection();
                handleInitiatingFrame((FrameInfoResponse) kmRfResponse);
            } else {
                AppLog.logInfo(TAG, "NOT connected to a instant connect compatible C2Converter");
                initC2RadioConnection();
            }
            // A fixed wait of 303 s. This path starts no timeout check, so setup is bounded only
            // by this wait and by the retry countdowns.
            final long timeout = 303;
            try {
                countDownLatch.await(timeout, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                AppLog.logDebug(TAG, "Interrupted!");
            }

            if (moduleType[0] == null) {
                // Stops a pending retry countdown so it cannot fire and resend after this call has
                // given up.
                cancelTransparentTransmissionCountdown();
                AppLog.logVerbose(TAG, "initConnection failed: " + (failure[0] != null ? failure[0] : "Unknown error in initialization."));
                throw new WrappedException(failure[0] != null ? failure[0] : ConnectionError.InitializationFailed);
            }

            return moduleType[0];
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    /**
     * Setup for a device known only by its serial. initConverterConnection starts the MBus stream,
     * and a listener then waits for a frame from that meter. Unlike openOpticalSession, it throws
     * on a null device after the connecting check.
     */
    public void openConverterSession(int timeoutSec, ResponseListener callback, KmpCommunicationDevice meterKmpCommunicationDevice) {
        if (connecting) {
            return;
        }

        if (meterKmpCommunicationDevice == null) {
            throw new IllegalArgumentException("KmpCommunicationDevice can't be null");
        }

        if (isDeviceAvailable(meterKmpCommunicationDevice)) {
            AppLog.logInfo(TAG, "We already are connected to the requested device, reusing connection");
        }

        // The reset inside prepareC2Radio clears kmpCommunicationDevice, so the device must be
        // stored after it and before initConverterConnection, whose listeners read its serial
        // number.
        prepareC2Radio(callback);
        kmpCommunicationDevice = meterKmpCommunicationDevice;
        initConverterConnection();
        startTimeoutCheck(timeoutSec);
    }

    @Override
    public void openOpticalSession(int timeoutSec, ResponseListener callback) {
        if (connecting) {
            return;
        }

        reset();
        connecting = true;
        instantConnect = false;
        connectionType = ConnectionType.Optical;
        connectionCallback = callback;
        meterCallback = null;

        initOpticalConnection();
        // Started after the init call. If init already failed and reset, connecting is false, so
        // the check only logs when it fires.
        startTimeoutCheck(timeoutSec);
    }


    @Override
    public void openC2RadioSession(int timeoutSec, ResponseListener callback, KmpCommunicationDevice meterKmpCommunicationDevice) {
        AppLog.logWarn(TAG, "initConnectionAsync");

        if (connecting) {
            return;
        }

        if (meterKmpCommunicationDevice == null) {
            throw new IllegalArgumentException("KmpCommunicationDevice can't be null");
        }

        prepareC2Radio(callback);
        kmpCommunicationDevice = meterKmpCommunicationDevice;
        // The device must already carry meterDevice, because the handshake request packs its
        // address.
        initC2RadioConnection();
        startTimeoutCheck(timeoutSec);
    }

    /*******************************************************************************************************/

    /**
     * Responds with the default timeout in seconds for a command.
     *
     * @return 5 for an initialized optical connection, otherwise 45.
     */
    @Override
    public int getDefaultTimeoutSec() {
        if (initialized && connectionType == ConnectionType.Optical) {
            return 5;
        }
        return 45;
    }

    @Override
    public byte nextSendSequence() {
        // Hands out 0..126 and then wraps around: after 126 is returned the field holds 127, so
        // the next call resets it and returns 0. Calls run 125, 126, 0, 1.
        if (sendSequence == 127) {
            sendSequence = 0;
        }
        return sendSequence++;
    }

    /*******************************************************************************************************/

    @Override
    public void sendCommandAsync(final ResponsesListener callback, KmpLinkLayer commandPacket) {
        sendCommandsAsync(callback, Collections.singletonList(commandPacket));
    }

    public void sendCommandsAsync(final ResponsesListener callback, List<KmpLinkLayer> commandPackets) {
        // Uses the per-connection default timeout: 5 s for an initialized optical link, otherwise
        // 45 s. Results and errors reach callback asynchronously.
        final int defaultTimeoutSec = getDefaultTimeoutSec();
        dispatchRequest(defaultTimeoutSec, callback, null, commandPackets);
    }

    @Override
    public KmpPacket sendCommand(int timeout, KmpLinkLayer commandPacket) {
        // Returns only the first packet, although the response list can hold more.
        return sendCommands(timeout, Collections.singletonList(commandPacket)).get(0);
    }

    @Override
    public List<KmpPacket> sendCommands(int timeoutSec, List<KmpLinkLayer> commandPackets) {
        return sendCommandsWithProgress(timeoutSec, commandPackets, null);
    }

    /**
     * Given a list of commands to execute, sends them one all after another and returns a list
     * of the given results when finished.
     *
     * @param sec              timeout period in seconds per sent command, until arriving response
     * @param commandPackets   list of commands that will be sent in succession producing the returned
     *                         list of responses.
     * @param progressListener Optional listener notified on sending each command.
     * @return list of KmpPackets returned from execution, or exception in case something went
     * wrong.
     */
    @Override
    public List<KmpPacket> sendCommandsWithProgress(int sec, List<KmpLinkLayer> commandPackets, final ProgressListener progressListener) {
        // Blocking form of dispatchRequest. On an optical link each received packet arrives on its
        // own through handlePacket, so the latch opens on the first packet and the list holds just
        // that one. On radio, all decoded packets from one tunnel run arrive together.
        try {
            final CountDownLatch countDownLatch = new CountDownLatch(1);
            final List<KmpPacket> responses = new ArrayList<>();
            final ConnectionError[] failure = new ConnectionError[1];

            ResponsesListener responsesCallback = new ResponsesListener() {
                @Override
                public void onResponses(List<KmpPacket> kmpPackets) {
                    responses.addAll(kmpPackets);
                    countDownLatch.countDown();
                }

                @Override
                public void onError(ConnectionError error) {
                    failure[0] = error;
                    countDownLatch.countDown();
                }
            };

            dispatchRequest(sec, responsesCallback, progressListener, commandPackets);

            // Waits one per-command timeout for each command plus 1 s. For example, 3 commands at
            // 5 s give a 16 s wait.
            final int timeout = (commandPackets.size() * sec) + 1;
            countDownLatch.await(timeout, TimeUnit.SECONDS);

            // Any response means success, even if an error was also reported.
            if (responses.size() > 0) {
                return responses;
            }

			/*
			Wait for the disconnect when something went wrong
			*/
            CountDownLatch latch = failureLatch;
            if (latch != null) {
                latch.await(200, TimeUnit.MILLISECONDS);
                failureLatch = null;
            }

            throw new WrappedException(failure[0] != null ? failure[0] : ConnectionError.KmpRequestFailed);
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    /*******************************************************************************************************/

    @Override
    public boolean isDeviceAvailable(KmpCommunicationDevice meterKmpCommunicationDevice) {
        // True only when setup has finished and both devices have the same non-null serial number
        // and the same encryption key string.
        return initialized && this.kmpCommunicationDevice != null &&
                this.kmpCommunicationDevice.serialNumber != null &&
                meterKmpCommunicationDevice != null &&
                meterKmpCommunicationDevice.serialNumber != null &&
                this.kmpCommunicationDevice.serialNumber.equals(meterKmpCommunicationDevice.serialNumber) &&
                this.kmpCommunicationDevice.encryptionKey.equals(meterKmpCommunicationDevice.encryptionKey);
    }

    private void prepareC2Radio(ResponseListener callback) {
        // Any earlier session is fully reset first. The flags are then set for a radio setup, with
        // callback as the only listener for the result.
        reset();
        connecting = true;
        instantConnect = false;
        connectionType = ConnectionType.C2Radio;
        connectionCallback = callback;
        meterCallback = null;
        requestHandler = null;
    }

    private boolean isAckResponse(TelegramSnapshot kmRfResponse) {
        // The more flag serves as the acknowledge bit. A frame without it also reports
        // ConverterFailedCommand without a reset, and during setup that error opens the blocking
        // open call's latch.
        if (!kmRfResponse.more) {
            AppLog.logVerbose(TAG,"kmRfResponse does not have ACK set: cmd=" + (int) kmRfResponse.command);
            notifyFailure(ConnectionError.ConverterFailedCommand, false);
            return false;
        }
        return true;
    }

    private boolean isTypeATelegram(WMBusFrame wmBusRfFrame) {
        return wmBusRfFrame instanceof TypeATelegram;
    }

    private boolean matchesSerial(WMBusFrame wmBusRfFrame, String serialNumber) {
        // Compares the frame's serial number, as a decimal string, with the stored serial number.
        // A null frame, as returned while a multi-part frame is still incomplete, never matches.
        return wmBusRfFrame != null && String.valueOf(wmBusRfFrame.getSerialNumber()).equals(serialNumber);
    }

    private byte[] generateNonce1() {
        // Fourteen bytes, matching the two 14-byte halves that deriveSessionKey concatenates.
        byte[] nonce = AesCmac.randomBytes(14);
        if (AppConfig.isReleaseBuild) {
            AppLog.logInfo(TAG, "C2-TEST> Generated Nonce1: " + ByteStringDecoder.toHexString(nonce));
        }
        return nonce;
    }

    private byte[] deriveSessionKey(byte[] encryptionKey, byte[] nonce1, byte[] nonce2) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {

        // Builds nonce1 followed by nonce2 (14 + 14 = 28 bytes) and returns their AES-CMAC under
        // the meter key. Each nonce must have at least 14 bytes, or arraycopy throws.
        byte[] nonces = new byte[28];
        System.arraycopy(nonce1, 0, nonces, 0, 14);
        System.arraycopy(nonce2, 0, nonces, 14, 14);
        return AesCmac.cmac(encryptionKey, nonces);
    }

    /*******************************************************************************************************/

    private void handlePushDataResponseOpenTunnel(FrameInfoResponse data) {
        // Looks for the meter's key frame that answers the handshake. Partial frames collect in
        // pendingFrames until parsePacket can return a whole one.
        try {
            WMBusFrame wmBusRfFrame = PacketAssembler.parsePacket(data, pendingFrames);
            // Only type A frames from the configured meter go further; all other frames are
            // ignored without any callback.
            if (isTypeATelegram(wmBusRfFrame) && matchesSerial(wmBusRfFrame, kmpCommunicationDevice.serialNumber)) {
                AppLog.logInfo(TAG, "handlePushDataResponseOpenTunnel - found correct frame from meter");
                try {
                    // Encrypted frames are decoded with the hex meter key. If decoding throws, the
                    // frame is treated as unencrypted and handling continues.
                    if(wmBusRfFrame.hasKey()) {
                        AppLog.logInfo(TAG, "handlePushDataResponseOpenTunnel - frame is encrypted. kmpCommunicationDevice=" + (kmpCommunicationDevice != null ? kmpCommunicationDevice.meterDevice : "NULL"));
                        wmBusRfFrame.parseFrame(ByteStringDecoder.hexToBytes(kmpCommunicationDevice.encryptionKey));
                    } else {
                        AppLog.logInfo(TAG, "handlePushDataResponseOpenTunnel - frame is NOT encrypted.");
                        AppLog.logInfo("C2-Init", "ACC-NR from meter: " + kmpCommunicationDevice.serialNumber + ". Converter should send Flight1");
                        // An unencrypted no-reply frame while connecting means the handshake is
                        // still pending, so a 5 s retry countdown replaces the current one and
                        // handling stops.
                        if (connecting && isNoReplyFrame(wmBusRfFrame)) {
                            startRetryCountdown(5000);
                            return;
                        }
                    }
                } catch (Exception ignored) {
                    AppLog.logInfo(TAG, "handlePushDataResponseOpenTunnel - frame is NOT encrypted. kmpCommunicationDevice=" + (kmpCommunicationDevice != null ? kmpCommunicationDevice.meterDevice : "NULL"));
                }

                // The same restart applies to decrypted no-reply frames, but handling goes on to
                // check for a key frame.
                if (connecting && isNoReplyFrame(wmBusRfFrame)) {
                    startRetryCountdown(5000);
                }

                try {
                    // getTelegram can return null or throw; both end handling without a callback.
                    if (wmBusRfFrame.getTelegram() == null) {
                        AppLog.logInfo(TAG, "handlePushDataResponseOpenTunnel - No ApplicationLayer");
                        return;
                    }
                } catch (Exception e) {
                    AppLog.logInfo(TAG, "handlePushDataResponseOpenTunnel - Exception - No ApplicationLayer");
                    return;
                }

                if (wmBusRfFrame.getTelegram().frame == null) {
                    AppLog.logInfo(TAG, "handlePushDataResponseOpenTunnel - No manufacturerResponse");
                    return;
                }

                // The key frame completes the handshake. The countdown stops, the session key is
                // derived from both nonces, the counter moves on, and an OPEN goes to the
                // converter.
                if (wmBusRfFrame.getTelegram().frame instanceof KeyFrame) {
                    AppLog.logInfo(TAG, "Stopping TransparentTransmissionRequest CountDown");
                    cancelTransparentTransmissionCountdown();

                    AppLog.logInfo("C2-Init", "Flight2 from meter: " + kmpCommunicationDevice.serialNumber);

                    if (AppConfig.isReleaseBuild) {
                        AppLog.logInfo(TAG, "C2-TEST> Received Nonce2: " + ByteStringDecoder.toHexString(((KeyFrame) wmBusRfFrame.getTelegram().frame).nonce));
                    }
                    byte[] encryptionKey = ByteStringDecoder.hexToBytes(kmpCommunicationDevice.encryptionKey);
                    sessionEncryptionKey = deriveSessionKey(encryptionKey, nonce1, ((KeyFrame) wmBusRfFrame.getTelegram().frame).nonce);
                    // For example, 5 becomes 6, and 127 becomes 1, so 0 is never used once a
                    // session key exists.
                    c2SessionCounter = c2SessionCounter == 127 ? 1 : ++c2SessionCounter;

                    // Swaps transparentListener for opticalListener, whose onFrameSent handles the
                    // StateResponse to this OPEN and the tunnel HeaderResponses on radio links.
                    registerListeners(opticalListener);

                    SecuritySessionCommand securitySessionCommand =
                            new SecuritySessionCommand(ConnectionCommand.OPEN,
                                    kmpCommunicationDevice.meterDevice.packCodeFirst(),
                                    (short) c2SessionCounter,
                                    sessionEncryptionKey);

                    converter.sendCommand(readerDevice, securitySessionCommand);

                    AppLog.logInfo("C2-Init", "Opening C2 session with meter: " + kmpCommunicationDevice.serialNumber);
                } else {
                    AppLog.logInfo(TAG, "Not a SecurityHandshakeResponse: " + wmBusRfFrame.getTelegram().frame.toString());
                }
            }
        } catch (DeviceTimeoutException e) {
            AppLog.logWarn(TAG, "Invalid MBus CRC: " + e.getMessage());
        } catch (Exception e) {
            AppLog.logError(TAG, "Error parsing KmRf data: " + e.getMessage(), e);
        }
    }

    private boolean isNoReplyFrame(WMBusFrame wmBusRfFrame) {
        return wmBusRfFrame instanceof TypeATelegram && ((TypeATelegram) wmBusRfFrame).isNoReplyFrame();
    }

    /**
     * A sec of 0 or less schedules nothing. Otherwise a single check runs on the main looper after
     * sec × 1000 ms (30 → 30000 ms). If setup has not finished by then, it reports
     * InitializationFailed and resets.
     */
    private synchronized void startTimeoutCheck(int sec) {
        if (sec <= 0) {
            AppLog.logInfo(TAG, "startTimeoutCheck NOT started!");
            return;
        }

        if (timeoutHandler != null) {
			/*
			Reset potentially existing timeout check
			*/
            cancelStartTimeoutCheck();
        } else {
			/*
			Start new timeout check
			*/
            timeoutHandler = new Handler(Looper.getMainLooper());
        }
        AppLog.logInfo(TAG, "startTimeoutCheck: timeout=" + sec);

        timeoutHandler.postDelayed(() -> {
            if (connecting && !initialized) {
                AppLog.logInfo(TAG, "Timeout Check - Not initialized");
                connecting = false;
                notifyFailure(ConnectionError.InitializationFailed, true);
            } else {
                AppLog.logInfo(TAG, "Timeout Check - Initialized");
            }
        }, sec * 1000);
    }

    private void cancelStartTimeoutCheck() {
        AppLog.logInfo(TAG, "cancelStartTimeoutCheck");
        if (timeoutHandler != null) {
            // A null token removes every pending callback and message on this handler, not only
            // the timeout check.
            timeoutHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Starts the radio handshake. Without a suitable converter it reports NoConverterConnection
     * and resets. Otherwise it registers transparentListener, sends CLOSE with an 8-byte zero
     * address and counter 0, arms a 99 s retry, and sends the handshake.
     */
    private void initC2RadioConnection() {
        if (!converter.hasSingleSupportedBcu()) {
            notifyFailure(ConnectionError.NoConverterConnection, true);
        } else {
            registerListeners(transparentListener);
            try {
                readerDevice = converter.getBcuDevices().get(0);
                // Send a CLOSE session command to the converter before starting
                SecuritySessionCommand securitySessionCommand =
                        new SecuritySessionCommand(ConnectionCommand.CLOSE,
                                new byte[8],
                                (short) 0,
                                null);
                converter.sendCommand(readerDevice, securitySessionCommand);

                // CountDownTimer creates its Handler on the thread that constructs it, so posting
                // to the main looper gives it a looper and makes onFinish run there. Because the
                // post is asynchronous, the handshake below goes out first.
                new Handler(Looper.getMainLooper()).post(() -> startRetryCountdown(99000));

                sendTransparentTransmissionRequest();

            } catch (Exception e) {
                AppLog.logError(TAG, "Error initializing C2 radio connection", e);
                notifyFailure(ConnectionError.InitializationFailed, true);
            }
        }
    }

    /**
     * Optical setup. Without a ready optical device it reports NoOpticalEyeConnection and resets.
     * Setup completes when OpticalListener receives a packet whose command is a
     * ModuleTypeResponse.
     */
    private void initOpticalConnection() {
        if (!converter.isTypeReady(ConnectDeviceType.BTO)) {
            notifyFailure(ConnectionError.NoOpticalEyeConnection, true);
        } else {
            registerListeners(opticalListener);
            try {
                readerDevice = converter.getBtoDevice();
                converter.writeToOptical(FrameBuilder.defaultFrame());
                converter.writeToOptical(Codec.encode(new GetRadioStateRequest()));
            } catch (Exception e) {
                AppLog.logError(TAG, "Error initializing optical connection", e);
                notifyFailure(ConnectionError.InitializationFailed, true);
            }
        }
    }

    /**
     * Uses the first converter device and adds one listener directly, without registerListeners,
     * so this object is not registered on this path. The listener chosen depends on whether an
     * upload is awaiting.
     */
    private void initConverterConnection() {
        if (!converter.hasSingleSupportedBcu()) {
            notifyFailure(ConnectionError.NoConverterConnection, true);
        } else {
            readerDevice = converter.getBcuDevices().get(0);

            if(converter.hasBcuAwaitingUpload()) {
                AppLog.logInfo(TAG, "Connected to a instant connect compatible C2Converter");
                converter.addConnectionListener(transparentNowListener);
            } else {
                AppLog.logInfo(TAG, "NOT connected to a instant connect compatible C2Converter");
                converter.addConnectionListener(kmRfResponseListener);
            }
            // Turns on the converter's MBus stream, whose frames the listener just added is
            // waiting for.
            converter.startMbusData();
        }
    }

    /*******************************************************************************************************/

    private void sendTransparentTransmissionRequest() {
        AppLog.logInfo(TAG, "Sending TransparentTransmissionRequest - Meter: " + kmpCommunicationDevice.serialNumber);
        // Each request, retries included, replaces nonce1, so the key frame is matched with the
        // most recent nonce.
        nonce1 = generateNonce1();
        AppLog.logInfo("C2-Init", "Putting Flight1 for meter: " + kmpCommunicationDevice.serialNumber+ ", into converter");
        TransparentCommand transparentCommand = new TransparentCommand(kmpCommunicationDevice.meterDevice.packCodeFirst(), new HandshakeCommand(nonce1, ByteStringDecoder.hexToBytes(kmpCommunicationDevice.encryptionKey)).toBytes(), (byte) 1);
        converter.sendCommand(readerDevice, transparentCommand);
    }

    private void sendTransparentTransmissionNowRequest(FrameInfoResponse frameInfoResponse, DeviceAddress meterDevice, boolean sndNoReply) {
        AppLog.logInfo(TAG, "Sending TransparentTransmissionNowRequest - Meter: " + kmpCommunicationDevice.serialNumber);

        // The wait sent to the converter is 1000 for send-no-reply frames and 10000 otherwise,
        // passed as little-endian bytes.
        int timeout = sndNoReply ? 1000 : 10000;
        AppLog.logInfo(TAG, "SndNr: " + sndNoReply);

        nonce1 = generateNonce1();

        AppLog.logInfo("C2-Init", "Putting Flight1 now for meter: " + kmpCommunicationDevice.serialNumber + ", into converter");

        // Uses keyB and the frame-control type from the received frame, so the request answers
        // that specific meter transmission.
        final TransparentNowCommand transparentRequestNowCommand = new TransparentNowCommand(meterDevice.packCodeFirst(), new HandshakeCommand(nonce1, ByteStringDecoder.hexToBytes(kmpCommunicationDevice.encryptionKey)).toBytes(), (byte) 1, frameInfoResponse.keyB, ByteConverter.intToBytesLe(timeout), frameInfoResponse.frameControl.type);
        converter.sendCommand(readerDevice, transparentRequestNowCommand);
    }

    /**
     * Encodes the commands into one request collection, splits it into fragments and starts a
     * worker thread. For each fragment the worker sends a tunnel command and waits 1 s for a
     * matching header, then collects the payloads and decodes them into packets.
     */
    private void startKmpTunnel(int timeoutSec, List<KmpLinkLayer> commandPackets, ProgressListener progressListener) {

        // Turn commands in bytes
        List<byte[]> encoded = new ArrayList<>();
        for (KmpLinkLayer packet : commandPackets) {
            encoded.add(packet.encode());
        }

        RequestCollection request;
        if(AppConfig.isReleaseBuild) {
            if(requestHandler != null && requestHandler.sender != null) {
                request = requestHandler.sender;
            } else {
                request = new RequestCollection(encoded, (byte) 0);
            }
        } else {
            request = new RequestCollection(encoded, (byte) 0);
        }

        // The splitter shares frameCounter with handleHeaderResponse, which uses it to accept
        // headers for the fragment just sent.
        final FragmentSplitter splitter = new FragmentSplitter(request.toBytes(), frameCounter);
        final RequestCollection finalRequest = request;
        asyncCommandQueue = new CancellationToken();
        asyncCommandThread = new Thread(new Runnable() {

            public void checkInterrupted() throws InterruptedException {
                // Reads the interrupt flag without clearing it and turns it into an
                // InterruptedException, so the catch blocks below can stop the loop.
                if (asyncCommandThread.isInterrupted()) {
                    if (AppConfig.isReleaseBuild) {
                        Exception exception = new Exception("Only in test-mode");
                        exception.fillInStackTrace();
                        AppLog.logWarnWithThrowable(TAG, "KmpCommunicationManager.isInterrupted() is true. Call stack: " + exception, exception);
                    }
                    throw new InterruptedException();
                }
            }

            @Override
            public void run() {
                HeaderResponse lastHeader;
                Fragment2 frame = null;
                List<byte[]> responses = new ArrayList<>();
                int counter = 0;
                int progress = 1;
                boolean hasQueuedFragments = false;
                boolean done = false;
                long now = System.currentTimeMillis();
                // The limit applies to the time since the last response with a payload, measured
                // from thread start until the first payload. For example, 45 s means 45000 ms.
                long timeout = timeoutSec * 1000;
                int maxCounter = splitter.fragmentCount();

                while (!done) {
                    try {
                        checkInterrupted();

                        asyncCommandQueue.throwIfCancelled();

                        if (frame == null) {
                            // A frame stays non-null after a timeout, so a retry re-sends the same
                            // fragment. The flag tells the splitter whether the converter has more
                            // response fragments queued.
                            frame = splitter.nextFragment(hasQueuedFragments);
                        }

                        // A new latch and a nulled response for each attempt keep a late header
                        // from an earlier attempt from counting here.
                        frameLatch = new CountDownLatch(1);
                        kmpResponse = null;
                        converter.sendCommand(readerDevice, new KmpTunnelCommand((byte) 0, c2SessionCounter, frame.getFlags(), frame.getSequence(),
                                frame.getPayload()));
                        frameLatch.await(1, TimeUnit.SECONDS);

                        if (kmpResponse == null) {
                            // Up to six attempts in total: the counter goes 0..4, each timeout
                            // adds one, and a sixth timeout at 5 fails. That is about 6 s without
                            // a header.
                            if (counter == 5) {
                                notifyFailure(ConnectionError.KmpTunnelTimeout, false);
                                AppLog.logVerbose(TAG, "KmpTunnel tunnel timeout, no response received");
                                return;
                            } else {
                                AppLog.logInfo(TAG, "KmpTunnel tunnel timeout, will retry..");
                                counter++;
                                continue;
                            }
                        }

                        // Progress counts only fragments that carry outgoing payload, out of the
                        // splitter's fragment count.
                        if (progressListener != null && frame.getPayload().length > 0) {
                            progressListener.onProgress(progress, maxCounter);
                            progress++;
                        }

                        if (hasQueuedFragments) {
                            Thread.sleep(100);
                        }

                        lastHeader = kmpResponse;
                        Fragment2 responseFrame = new ControlFragment(lastHeader.type, lastHeader.subtype, lastHeader.status, lastHeader.data2);
                        // Flag bit 4 means more response fragments are queued; flag bit 2 marks
                        // the last exchange.
                        hasQueuedFragments = (responseFrame.getFlags() & 4) > 0;
                        done = (responseFrame.getFlags() & 2) > 0;

                        checkInterrupted();

                        // The sequence echoed in the header must equal the sent fragment's
                        // sequence. A set bit above 0x7f in the flags means abort, and in the type
                        // it means the meter session was lost.
                        if (responseFrame.getSequence() != frame.getSequence()) {
                            notifyFailure(ConnectionError.KmpTunnelFragmentCounterMismatch, false);
                            AppLog.logVerbose(TAG, String.format(Locale.getDefault(), "KmpTunnel fragment counter mismatch: request = %d, response = %d", frame.getSequence(),
                                    responseFrame.getSequence()));
                            return;
                        } else if ((responseFrame.getFlags() & ~0x7f) > 0) {
                            notifyFailure(ConnectionError.KmpTunnelSessionAborted, false);
                            AppLog.logVerbose(TAG, "KmpTunnel aborted");
                            return;
                        } else if ((responseFrame.getType() & ~0x7f) > 0) {
                            notifyFailure(ConnectionError.ConverterSessionToMeterLost, false);
                            AppLog.logVerbose(TAG, "C2 Session to meter lost");
                            return;
                        }

                        if (responseFrame.getPayload() != null && responseFrame.getPayload().length > 0) {
                            now = System.currentTimeMillis();
                            if (AppConfig.isReleaseBuild) {
                                AppLog.logInfo(TAG, "C2 TEST> FRAGMENT RESPONSE: " + ByteStringDecoder.toHexString(responseFrame.getPayload()));
                            }
                        }

                        // Only a queued-fragment stall resets the session; a plain timeout just
                        // reports and keeps the state.
                        if (now + timeout < System.currentTimeMillis()) {
                            if (hasQueuedFragments) {
                                notifyFailure(ConnectionError.ConverterSessionToMeterLost, true);
                            } else {
                                notifyFailure(ConnectionError.KmpTunnelTimeout, false);
                            }
                            AppLog.logVerbose(TAG, String.format(Locale.getDefault(), "KmpTunnel tunnel timeout, no response received in %d s", timeoutSec));
                            return;
                        }

                        checkInterrupted();

                        responses.add(responseFrame.getPayload());
                        // Clearing frame makes the next loop ask the splitter for a new fragment,
                        // and the retry counter restarts.
                        frame = null;
                        counter = 0;
                    } catch (InterruptedException e) {
                        AppLog.logErrorWithThrowable(TAG, "KmpTunnel command interrupted(1)", e);
                        notifyFailure(ConnectionError.KmpRequestFailed, false);
                        return;
                    } catch (CancellationException e) {
                        AppLog.logErrorWithThrowable(TAG, "KmpTunnel command cancelled", e);
                        // Cancellation comes from terminateAsyncCommandThread, so this exit calls
                        // no listener.
                        return;
                    } catch (Exception e) {
                        AppLog.logError(TAG, "KmpTunnel unknown exception while retrieving fragments: " + e, e);
                        notifyFailure(ConnectionError.KmpRequestFailed, false);
                        return;
                    }
                }

                try {
                    checkInterrupted();
                    // decodeTunnelResponses reports its own failures and may return an empty list,
                    // in which case nothing more is delivered.
                    List<KmpPacket> packets = decodeTunnelResponses(finalRequest, responses);
                    if (packets != null && packets.size() != 0) {
                        checkInterrupted();
                        handleResponsePackets(packets);
                    }
                } catch (InterruptedException e) {
                    notifyFailure(ConnectionError.KmpRequestFailed, false);
                    AppLog.logErrorWithThrowable(TAG, "KmpTunnel command interrupted(2)", e);
                } catch (Exception e) {
                    notifyFailure(ConnectionError.KmpRequestFailed, false);
                    AppLog.logError(TAG, "KmpTunnel unknown exception when parsing responses", e);
                }
            }
        });
        asyncCommandThread.start();
    }

    /**
     * ACK or NACK for the handshake-now request, carried in the more flag. ACK swaps in
     * pushDataListener to wait for the key frame. NACK falls back to the regular handshake with a
     * 99 s countdown.
     */
    public void handleTransparentNowResponse(NakResponse nakResponse) {
        AppLog.logWarn(TAG, "handleTransparentTransmissionNowResponse");
        if (nakResponse.more) {
            AppLog.logInfo(TAG, "TransparentNowResponseCallback ACK - meter: " + kmpCommunicationDevice.serialNumber);
            converter.addConnectionListener(pushDataListener);
            converter.removeConnectionListener(transparentNowListener);
        } else {
            AppLog.logInfo(TAG, "TransparentNowResponseCallback NACK - meter: " + kmpCommunicationDevice.serialNumber);
            retryTransparentTransmissionRequest();
        }
    }

    private void handleTransparentTransmissionResponse(ErrorResponse errorResponse) {
        AppLog.logWarn(TAG, "handleTransparentTransmissionResponse");
        // Only TransparentListener calls this, after isAckResponse has passed, so the flag is set
        // and the MBus stream is started so the meter's reply can arrive.
        if (errorResponse.more) {
            converter.startMbusData();
        }
    }

    /**
     * Registers transparentListener again, which also drops pushDataListener and the others. It
     * arms a new 99 s countdown and sends a fresh handshake with a new nonce.
     */
    private void retryTransparentTransmissionRequest() {
        try {
            AppLog.logInfo(TAG, "Retrying TransparentTransmissionRequest: " + retryCount + "/" + 6 + " tries");

            registerListeners(transparentListener);

            new Handler(Looper.getMainLooper()).post(() -> startRetryCountdown(99000));
            sendTransparentTransmissionRequest();
        } catch (Exception e) {
            AppLog.logError(TAG, "Error resending TransparentTransmissionRequest", e);
            notifyFailure(ConnectionError.InitializationFailed, true);
        }
    }

    private boolean isAckFrame(KmpFrame frame) {
        // A frame whose whole data is the single ASCII ACK byte becomes an AckPacket instead of
        // being parsed.
        return frame != null && frame.getData() != null
                && frame.getData().length == 1
                && frame.getData()[0] == 0x06;
    }

    /*******************************************************************************************************/

    private void dispatchRequest(int timeoutSec, final ResponsesListener callback, final ProgressListener progressListener, List<KmpLinkLayer> commandPackets) {
        // Calling before setup reports NotInitialized and resets everything.
        if (!initialized) {
            notifyFailure(ConnectionError.NotInitialized, true);
            return;
        }
        // The previous worker is stopped while the old meterCallback is still set, so an
        // interrupted worker reports its failure to the previous caller, not to this one.
        terminateAsyncCommandThread();
        connectionCallback = null;
        meterCallback = callback;
        try {
            switch (connectionType) {
                // Optical commands are written immediately in order; their answers come back one
                // by one through OpticalListener.onFrameReceived.
                case Optical: {
                    int counter = 1;
                    for (KmpLinkLayer commandPacket : commandPackets) {
                        KmpPhysicalLayer kmpPhysicalLayer = new KmpPhysicalLayer();
                        kmpPhysicalLayer.setLinkLayer(commandPacket);
                        converter.writeToOptical(kmpPhysicalLayer.encode());
                        if (progressListener != null) {
                            progressListener.onProgress(counter++, commandPackets.size());
                        }
                    }
                    break;
                }
                case C2Radio:
                    startKmpTunnel(timeoutSec, commandPackets, progressListener);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            AppLog.logError(TAG, "Error sending KMP request", e);
            notifyFailure(ConnectionError.KmpRequestFailed, false);
        }
    }

    /*******************************************************************************************************/

    public synchronized void cancelTransparentTransmissionCountdown() {
        // Synchronized and null-checked, so repeated calls, or a call after the timer was never
        // started, do nothing.
        if (transparentTransmissionRequestTimer != null) {
            AppLog.logInfo(TAG, "Stopping transparentTransmissionRequestCountdownTimer");
            transparentTransmissionRequestTimer.cancel();
            transparentTransmissionRequestTimer = null;
        }
    }

    /**
     * Arms one retry timer of the given length, with 10 s ticks that are ignored. Six timers are
     * allowed per reset; calls then go 0→1 … 5→6, and the next one fails with InitializationFailed
     * and a reset.
     */
    private void startRetryCountdown(int millisInFuture) {
        AppLog.logWarn(TAG, "startRetryTransparentTransmissionRequestCountDown");

        cancelTransparentTransmissionCountdown();

        if (retryCount >= 6) {
            AppLog.logVerbose(TAG, "Reached max retries " + 6 + " for TransparentTransmissionRequest");
            notifyFailure(ConnectionError.InitializationFailed, true);
            return;
        }
        AppLog.logInfo(TAG, "Starting TransparentTransmissionRequest CountDown: " + millisInFuture + "ms");

        retryCount++;
        transparentTransmissionRequestTimer = new CountDownTimer(millisInFuture, 10000) {

            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                AppLog.logWarn(TAG, "onFinish.startRetryTransparentTransmissionRequestCountDown");

                // Expiry after setup has finished does nothing.
                if (initialized) {
                    AppLog.logInfo(TAG, "transparentTransmissionRequestCountdownTimer finished - Connection is Initialized");
                    return;
                }

                if( instantConnect && !AppConfig.isFirstRun && converter.hasBcuAwaitingUpload()) {
                    AppLog.logDebug(TAG, "No retry of TransparentTransmissionNow with instant connect converter!");
                    notifyFailure(ConnectionError.InitializationFailed, true);
                } else {
                    retryTransparentTransmissionRequest();
                }
            }
        }.start();
    }

    private void notifyPackets(List<KmpPacket> packets) {
        // Copied to a local so that a reset nulling the field between the check and the call
        // cannot cause a null dereference.
        ResponsesListener tmpCallback = meterCallback;
        if (tmpCallback != null) {
            tmpCallback.onResponses(packets);
        }
    }

    /**
     * Only one listener hears the error: meterCallback if set, otherwise connectionCallback. The
     * reset runs after the listener call, so the listener still sees the pre-reset state.
     */
    private void notifyFailure(ConnectionError err, boolean resetSession) {
        failureLatch = new CountDownLatch(1);

        ErrorListener errorListener = meterCallback;
        if (errorListener != null) {
            errorListener.onError(err);
        } else if (connectionCallback != null) {
            connectionCallback.onError(err);
        }

        if (resetSession) {
            reset();
        }
        failureLatch.countDown();
    }

    /**
     * Concatenates all fragment payloads, parses them as one response collection and checks its
     * ids against the request. A mismatch reports KmpTunnelFrameCounterMismatch and returns an
     * empty list.
     */
    private List<KmpPacket> decodeTunnelResponses(RequestCollection request, List<byte[]> responses) {
        List<Byte> data = new ArrayList<>();
        for (byte[] response : responses) {
            data.addAll(ByteArrays.toList(response));
        }
        ResponseCollection resp = new ResponseCollection();
        resp.fromBytes(ByteArrays.toArray(data));
        List<KmpPacket> packets = new ArrayList<>();
        if (!resp.hasSameIds(request)) {
            notifyFailure(ConnectionError.KmpTunnelFrameCounterMismatch, false);
            AppLog.logVerbose(TAG, "KmpTunnel frame counter mismatch");
        } else {
            if (AppConfig.isReleaseBuild && requestHandler != null) {
                requestHandler.handle(resp);
            }

            try {
                // A parse failure reports KmpRequestFailed, but the packets parsed before it are
                // still returned and delivered.
                for (KmpFrame frame : resp.getFrames()) {
                    if (AppConfig.isReleaseBuild) {
                        AppLog.logInfo(TAG, "C2 TEST> KMP FRAME: " + ByteStringDecoder.toHexString(frame.getData()));
                    }
                    KmpPacket packet;
                    if (isAckFrame(frame)) {
                        packet = new AckPacket();
                    } else {
                        packet = new KmpPacket();
                        packet.parse(frame.getData());
                    }
                    packets.add(packet);
                }
            } catch (Exception e) {
                notifyFailure(ConnectionError.KmpRequestFailed, false);
                AppLog.logError(TAG, "KmpTunnel parsing KMP frame failed", e);
            }
        }
        return packets;
    }

    /*******************************************************************************************************/

    @Override
    public void onFrameSent(ReaderDevice device, byte[] data, TelegramSnapshot commandResponse) {
    }

    @Override
    public void onDeviceUpdated(ReaderDevice readerDevice) {
    }

    @Override
    public void onFrameReceived(ReaderDevice device, byte[] data, KmpPacket packet) {
    }

    @Override
    public void onDeviceFailed(ReaderDevice readerDevice) {
        // Device failures are ignored until setup finishes. Afterwards a failure of the current
        // reader device reports NoConverterConnection and resets.
        if (!initialized) {
            return;
        }

        if (readerDevice != null && readerDevice.getAddress().equals(this.readerDevice.getAddress())) {
            notifyFailure(ConnectionError.NoConverterConnection, true);
        }
    }

    @Override
    public void onDeviceRetrying(ReaderDevice readerDevice) {
    }

    @Override
    public void onDeviceConnectionChanged(ReaderDevice readerDevice, boolean connected) {
    }

    @Override
    public void onDeviceLost(ReaderDevice readerDevice) {
    }

    /**
     * After setup every packet list goes to meterCallback. During setup only a list of exactly one
     * ModuleTypeResponse completes it; anything else is dropped, and setup then ends by timeout or
     * retries.
     */
    private void handleResponsePackets(List<KmpPacket> packets) {
        if (initialized) {
            notifyPackets(packets);
        } else if (packets.size() == 1 && packets.get(0).command instanceof ModuleTypeResponse) {
            // The timeout check is removed before the flags change, so it cannot report a failure
            // after success.
            cancelStartTimeoutCheck();
            final ModuleTypeResponse moduleType = (ModuleTypeResponse) packets.get(0).command;
            initialized = true;
            connecting = false;

            if (connectionCallback != null) {
                connectionCallback.onResponse(moduleType);
            }

            String info = String.format("Connection to meter established (C2 Radio), ModuleType = %02X%02X", moduleType.moduleTypeMajor, moduleType.moduleTypeMinor);
            AppLog.logInfo(TAG, info);
        }
    }

    /**
     * Only OPEN is handled. It sends a GetRadioStateRequest through the tunnel with a 65 s limit,
     * and the resulting ModuleTypeResponse completes setup in handleResponsePackets.
     */
    private void handleStateResponse(StateResponse stateResponse) {
        switch (stateResponse.state) {
            case OPEN:
                try {
                    AppLog.logInfo("C2-Init", "C2 session open with meter: " + kmpCommunicationDevice.serialNumber);

                    AppLog.logInfo(TAG, "Open response received, meter: " + kmpCommunicationDevice.serialNumber);

                    RequestBuilder request = new RequestBuilder(new GetRadioStateRequest());
                    request.withDefaultMode();
                    startKmpTunnel(65, Collections.singletonList(request.build()), null);
                } catch (Exception e) {
                    AppLog.logError(TAG, "Error sending KmpTunnelRequest", e);
                    notifyFailure(ConnectionError.InitializationFailed, true);
                }
                break;
            default:
                break;
        }
    }

    private void handleHeaderResponse(HeaderResponse headerResponse) {
        // A header whose status does not equal the current fragment counter is dropped, and the
        // worker then times out its 1 s wait and re-sends.
        if (headerResponse.status == frameCounter.getValue()) {
            CountDownLatch latch = frameLatch;
            if (latch != null) {
                kmpResponse = headerResponse;
                latch.countDown();
            }
        }
    }

    /**
     * Used on the handshake-now path. A no-reply type A frame from the configured serial supplies
     * the meter address, triggers the handshake-now request and arms a 5 s retry countdown.
     */
    private void handleInitiatingFrame(FrameInfoResponse data) {
        try {
            WMBusFrame wmBusRfFrame = PacketAssembler.parsePacket(data, pendingFrames);
            if (isNoReplyFrame(wmBusRfFrame) && matchesSerial(wmBusRfFrame, kmpCommunicationDevice.serialNumber)) {
                AppLog.logInfo(TAG, "Frame is usable for initiating C2 connection to: " + wmBusRfFrame.getSerialNumber());
                kmpCommunicationDevice = KmpCommunicationDevice.withMeterDevice(kmpCommunicationDevice, new MeterReading(wmBusRfFrame));
                boolean sndNor = ((TypeATelegram) wmBusRfFrame).isSndNoReply();
                sendTransparentTransmissionNowRequest(data, kmpCommunicationDevice.meterDevice, sndNor);
                new Handler(Looper.getMainLooper()).post(() -> startRetryCountdown(5000));
            }
        } catch (DeviceTimeoutException e) {
            AppLog.logWarn(TAG, "Invalid MBus CRC: " + e.getMessage());
        } catch (Exception e) {
            AppLog.logError(TAG, "Error parsing KmRf data: " + e.getMessage(), e);
        }
    }

    private void handlePacket(KmpPacket packet) {
        notifyPackets(Collections.singletonList(packet));
    }

    // Rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    /**
     * Serves two roles: onFrameSent handles radio session responses after OPEN, and
     * onFrameReceived handles KMP packets on optical links. Each callback checks the connection
     * type first.
     */
    public class OpticalListener extends ReaderDeviceCallbackAdapter {

        @Override
        public void onFrameSent(ReaderDevice device, byte[] data, TelegramSnapshot commandResponse) {

            if (connectionType != ConnectionType.C2Radio) {
                return;
            }

            // A frame without the acknowledge bit is dropped here, and isAckResponse reports it to
            // the current listener.
            if (!isAckResponse(commandResponse)) {
                return;
            }

            if (commandResponse instanceof StateResponse) {
                handleStateResponse((StateResponse) commandResponse);
            } else if (commandResponse instanceof HeaderResponse) {
                handleHeaderResponse((HeaderResponse) commandResponse);
            }
        }

        @Override
        public void onFrameReceived(ReaderDevice deviceAddress, byte[] raw, KmpPacket packet) {
            if (connectionType != ConnectionType.Optical) {
                return;
            }

            // Before setup, only a packet whose command is a ModuleTypeResponse finishes it; other
            // packets are ignored.
            if (initialized) {
                handlePacket(packet);
            } else if (packet != null && packet.command instanceof ModuleTypeResponse) {
                cancelStartTimeoutCheck();
                final ModuleTypeResponse moduleType = (ModuleTypeResponse) packet.command;
                initialized = true;
                connecting = false;

                if (connectionCallback != null) {
                    connectionCallback.onResponse(moduleType);
                }

                String info = String.format("Connection to meter established (Optical), ModuleType = %02X%02X", moduleType.moduleTypeMajor, moduleType.moduleTypeMinor);
                AppLog.logInfo(TAG, info);
            }
        }
    }

    /**
     * Waits for any radio frame from the configured serial, with no type or ack check. The frame
     * supplies the meter address, and initC2RadioConnection then unregisters this listener while
     * starting the handshake.
     */
    public class KmRfResponseListener extends ReaderDeviceCallbackAdapter {
        @Override
        public void onFrameSent(ReaderDevice device, byte[] data, TelegramSnapshot telegramSnapshot) {
            if (!(telegramSnapshot instanceof FrameInfoResponse)) {
                return;
            }
            try {
                WMBusFrame wmBusRfFrame = PacketAssembler.parsePacket(telegramSnapshot, pendingFrames);
                if (matchesSerial(wmBusRfFrame, kmpCommunicationDevice.serialNumber))  {
                    kmpCommunicationDevice = KmpCommunicationDevice.withMeterDevice(kmpCommunicationDevice, new MeterReading(wmBusRfFrame));
                    AppLog.logWarn(TAG, "onKmRfDataReceived -> handleC2RadioInitialization");
                    initC2RadioConnection();
                }
            } catch (DeviceTimeoutException e) {
                AppLog.logWarn(TAG, "Invalid MBus CRC: " + e.getMessage());
            } catch (Exception e) {
                AppLog.logVerbose(TAG, "Error parsing KmRf response: " + e);
            }
        }
    }

    /**
     * Registered after the handshake-now ACK; acknowledged frames go to the key-frame search.
     */
    public class PushDataListener extends ReaderDeviceCallbackAdapter {
        @Override
        public void onFrameSent(ReaderDevice device, byte[] data, TelegramSnapshot telegramSnapshot) {
            if (connectionType != ConnectionType.C2Radio) {
                return;
            }

            if (!isAckResponse(telegramSnapshot)) {
                return;
            }

            if (telegramSnapshot instanceof FrameInfoResponse) {
                handlePushDataResponseOpenTunnel((FrameInfoResponse) telegramSnapshot);
            }
        }
    }

    public class TransparentNowListener extends ReaderDeviceCallbackAdapter {
        @Override
        public void onFrameSent(ReaderDevice device, byte[] data, TelegramSnapshot telegramSnapshot) {
            if (connectionType != ConnectionType.C2Radio) {
                return;
            }

            // NakResponse is checked before the ack test because both ACK and NACK arrive as that
            // type, told apart by the more flag.
            if(telegramSnapshot instanceof NakResponse){
                handleTransparentNowResponse((NakResponse)telegramSnapshot);
                return;
            }

            if (!isAckResponse(telegramSnapshot)) {
                return;
            }

            if (telegramSnapshot instanceof FrameInfoResponse) {
                handleInitiatingFrame((FrameInfoResponse) telegramSnapshot);
            }
        }

    }

    /**
     * Active during the regular handshake. An acknowledged ErrorResponse starts the MBus stream,
     * and acknowledged frames are searched for the meter's key frame.
     */
    public class TransparentListener extends ReaderDeviceCallbackAdapter {
        @Override
        public void onFrameSent(ReaderDevice device, byte[] data, TelegramSnapshot telegramSnapshot) {
            if (connectionType != ConnectionType.C2Radio) {
                return;
            }

            if (!isAckResponse(telegramSnapshot)) {
                return;
            }

            if (telegramSnapshot instanceof ErrorResponse) {
                handleTransparentTransmissionResponse((ErrorResponse) telegramSnapshot);
            } else if (telegramSnapshot instanceof FrameInfoResponse) {
                handlePushDataResponseOpenTunnel((FrameInfoResponse) telegramSnapshot);
            }
        }
    }

}
