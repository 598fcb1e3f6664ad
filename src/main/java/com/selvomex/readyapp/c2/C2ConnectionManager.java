/*
 * Coordinates one attached device: it runs device checks, updates and batches of order commands
 * through injected services, and forwards their callbacks to a single ConnectionListener. Command
 * batches run on a new worker thread through CommandExecutor. Command, device-check and
 * update-progress callbacks are posted to the Android main looper, so the listener field is read
 * there at delivery time. With no listener set, events go into the optional ObjectStore under
 * fixed keys, and setListener replays them later. attachDevice must precede executeCommands, and
 * reset drops the listener, the cached events, the device and any running batch.
 */
package com.selvomex.readyapp.c2;

import android.os.Handler;
import android.os.Looper;

import app.util.AppLog;
import f.b.b.crypto.dto.PackitFileDto;
import app.module.ModuleTypeResponse;

import com.selvomex.readyapp.R;
import com.selvomex.readyapp.operation.ConnectionEvent;
import com.selvomex.readyapp.operation.DataResult;
import com.selvomex.readyapp.operation.DeviceSession;
import com.selvomex.readyapp.operation.ObjectStore;
import com.selvomex.readyapp.operation.OperationEvent;
import com.selvomex.readyapp.operation.OperationState;
import com.selvomex.readyapp.operation.OrderRequest;
import com.selvomex.readyapp.operation.ProgressEvent;
import com.selvomex.readyapp.operation.Span;
import com.selvomex.readyapp.connection.CancellationToken;
import com.selvomex.readyapp.connection.KmpCommunicationDevice;
import com.selvomex.readyapp.connection.KmpConnection;
import com.selvomex.readyapp.db.model.OrderCommand;
import app.exception.AppException;
import com.selvomex.readyapp.model.DeviceCheckError;
import com.selvomex.readyapp.model.DeviceCheckListener;
import com.selvomex.readyapp.model.DeviceCheckService;
import com.selvomex.readyapp.model.DeviceCheckState;
import com.selvomex.readyapp.model.DeviceData;
import com.selvomex.readyapp.meter.DeviceUpdateManager;
import com.selvomex.readyapp.meter.UpdateCallback;
import com.selvomex.readyapp.meter.UpdateController;
import com.selvomex.readyapp.meter.UpdateHandler;
import com.selvomex.readyapp.meter.UpdateTarget;
import com.selvomex.readyapp.commandrunners.CommandRunnerFactory;
import com.selvomex.readyapp.order.status.StatusHolder;
import com.selvomex.readyapp.devices.DeviceListener;
import com.selvomex.readyapp.devices.DiscoveredDevice;
import com.selvomex.readyapp.devices.NetworkManager;

import java.util.Collection;
import java.util.List;
import java.util.Locale;

public class C2ConnectionManager implements ConnectionManager {

    private static final String TAG = "C2ConnectionManager";

    ////////////////////////////////
    // Dependencies
    private final KmpConnection connectionMonitor;
    /**
     * Never called here; it is handed to each CommandExecutor created by executeCommands.
     */
    private final CommandRunnerFactory transport;
    /**
     * Snooping service: the snoop listener restarts it while snooping is true, and reset stops it.
     */
    private final NetworkManager snoop;
    private final UpdateController updater;
    /**
     * Device-check callbacks read the result and error from this service rather than from their
     * own arguments.
     */
    private final DeviceCheckService deviceManager;
    /**
     * May be null. When it is null, events that arrive with no listener are dropped and
     * setListener has nothing to replay.
     */
    private final ObjectStore eventCache;
    ///////////////////////////////
    // Instance variables
    private KmpCommunicationDevice communicationDevice;
    /**
     * Together with the meter it decides isConnected, and it is passed to each CommandExecutor.
     * Here it is only ever set to null, in reset.
     */
    private ModuleTypeResponse updateFile;
    /**
     * Cancellation token of the most recent executeCommands call. reset cancels it.
     */
    private CancellationToken commandQueue;
    /**
     * True from attachDevice until reset. Only then does a snoos stop restart the snoop.
     */
    private boolean snooping = false;
    /**
     * Null means events are cached in eventCache instead of delivered.
     */
    private ConnectionListener listener;
    /**
     * Only the latest executor and its thread are kept. A second executeCommands call replaces
     * both references, so reset reaches only that run.
     */
    private CommandExecutor commandExecutor;
    private Thread workerThread;
    //////////////////////////////////
    // Listeners
    private DeviceCheckListener deviceCheckListener = new DeviceCheckListener() {

        @Override
        public void onSuccess(DeviceData result) {
            AppLog.logDebug(TAG, String.format("DeviceData: (%s)", result));
            // The result argument is only logged. The cached or delivered data comes from
            // deviceManager.getResult().
            cacheDeviceCheck(communicationDevice.serialNumber, DeviceCheckState.SUCCESS, deviceManager.getResult(),
                    deviceManager.getError(), "Caching DeviceCheck onSuccess event");
        }

        @Override
        public void onEvent(DeviceCheckState event) {
            AppLog.logDebug(TAG, String.format("DeviceCheck event: (%s)", event));
            // reset sets communicationDevice to null, so a late event is logged and dropped rather
            // than cached.
            if (communicationDevice == null)
                AppLog.logDebug(TAG, "Got event after reset!");
            else
                cacheDeviceCheck(communicationDevice.serialNumber, event, deviceManager.getResult(),
                        deviceManager.getError(), "Caching DeviceCheck onEvent event");
        }

        @Override
        public void onError(DeviceCheckError error) {
            AppLog.logDebug(TAG, String.format("DeviceCheck error: (%s)", error));
            // The error argument is only logged. deviceManager.getError() supplies the value
            // passed on.
            cacheDeviceCheck(communicationDevice.serialNumber, DeviceCheckState.ERROR, deviceManager.getResult(),
                    deviceManager.getError(), "Caching DeviceCheck onError event");
        }

        // The serial number is captured before posting, so clearing communicationDevice later does
        // not change what is delivered.
        private void cacheDeviceCheck(final String serialNumber, final DeviceCheckState state, final DeviceData data, final DeviceCheckError error, final String message) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // The listener is checked on the main thread when the runnable runs, not when
                    // the callback fired. A listener set in between receives the event directly.
                    if (listener != null)
                        notifyDeviceCheck(serialNumber, state, data, error);
                    else if (eventCache != null) {
                        AppLog.logDebug(TAG, message);
                        // Each kind of event uses its own fixed key, such as "DeviceCheckOnEvent"
                        // here.
                        eventCache.put("DeviceCheckOnEvent", new DeviceSession(serialNumber, state, data, error));
                    }
                }
            });
        }
    };
    /**
     * Handed to each CommandExecutor. Every callback is posted to the main looper and then either
     * delivered or cached under its own key.
     */
    private CommandListener commandListener = new CommandListener() {
        @Override
        public void onOperationCanceled(final String serialNumber) {
            AppLog.logDebug(TAG, String.format("onOperationFailed (%s)", serialNumber));
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onOperationCanceled(serialNumber);
                    } else if (eventCache != null) {
                        AppLog.logDebug(TAG, "Caching onOperationCanceled event");
                        eventCache.put("onOperationCanceled", new OperationEvent(OperationState.onOperationCanceled, serialNumber));
                    }
                }
            });
        }

        @Override
        public void onOperationFailed(final String serialNumber) {
            AppLog.logDebug(TAG, String.format("onOperationFailed (%s)", serialNumber));
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onOperationFailed(serialNumber);
                    } else if (eventCache != null) {
                        AppLog.logDebug(TAG, "Caching onOperationFailed event");
                        eventCache.put("onOperationFailed", new OperationEvent(OperationState.onOperationFailed, serialNumber));
                    }
                }
            });
        }

        @Override
        public void onOperationStarted(final String serialNumber) {
            AppLog.logDebug(TAG, String.format("onOperationStarted (%s)", serialNumber));
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onOperationStarted(serialNumber);
                    } else if (eventCache != null) {
                        AppLog.logDebug(TAG, "Caching onOperationStarted event");
                        eventCache.put("onOperationStarted", new OperationEvent(OperationState.onOperationStarted, serialNumber));
                    }
                }
            });
        }

        @Override
        public void onOperationFinished(final String serialNumber) {
            AppLog.logDebug(TAG, String.format("onOperationFinished (%s)", serialNumber));
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onOperationFinished(serialNumber);
                    } else if (eventCache != null) {
                        AppLog.logDebug(TAG, "Caching onOperationFinished event");
                        eventCache.put("onOperationFinished", new OperationEvent(OperationState.onOperationFinished, serialNumber));
                    }
                }
            });
        }

        @Override
        public void onProgress(final boolean indeterminate, final int cur, final int max, final int titleResId, final int msgResId) {
            AppLog.logDebug(TAG, String.format(Locale.getDefault(), "OnProgress (%s, %d, %d)", indeterminate, cur, max));
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onProgress(indeterminate, cur, max, titleResId, msgResId);
                    } else if (eventCache != null) {
                        AppLog.logDebug(TAG, "Caching onProgress event");
                        // ProgressEvent keeps all five values, so a replayed progress event
                        // matches the live one exactly.
                        eventCache.put("onProgress", new ProgressEvent(indeterminate, cur, max, titleResId, msgResId));
                    }
                }
            });
        }

        @Override
        public void onCommandFinished(final String serialNumber, final OrderCommand command, final StatusHolder item) {
            // This log line dereferences command and item on the calling thread, so both must be
            // non-null.
            AppLog.logDebug(TAG, "onCommandFinished, Command topic: " + command.optionTopic + ", Status code: " + item.state + " - SN: " + serialNumber);
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onCommandFinished(serialNumber, command, item);
                    } else if (eventCache != null) {
                        AppLog.logDebug(TAG, "Caching onCommandFinished event");
                        // Replay passes OrderRequest's key, command and result back to
                        // onCommandFinished.
                        eventCache.put("onCommandFinished", new OrderRequest(serialNumber, command, item));
                    }
                }
            });
        }
    };
    /**
     * Registered with updater by attachDevice and startUpdate, and removed in reset.
     */
    private UpdateCallback deviceUpdateListener = new UpdateCallback() {
        @Override
        public void onEvent(final UpdateTarget update, final DeviceUpdateManager.UpdateEvent event) {
            AppLog.logDebug(TAG, "DeviceUpdateInfo: " + update + " DeviceUpdateEvent: " + event);
            // Unlike the other callbacks, onEvent is not posted. It reaches the listener or the
            // cache on whatever thread the updater calls it from.
            if (listener != null) {
                // A null update gives a null serial number. Replay derives the serial the same way
                // from the cached DataResult.
                listener.onDeviceUpdateEvent(update != null ? update.serialNumber : null, event);
            } else if (eventCache != null) {
                AppLog.logDebug(TAG, "Caching DeviceUpdate onEvent event");
                eventCache.put("DeviceUpdateOnEvent", new DataResult(update, event));
            }
        }

        @Override
        public void onFrameReceived() {
        }

        @Override
        public void onProgress(final UpdateTarget update, final int cur, final int max) {
            AppLog.logDebug(TAG, String.format(Locale.getDefault(), "OnProgress (%d, %d)", cur, max));
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        // Update progress is always reported as indeterminate with the fixed
                        // configuring strings. For example, cur=3 and max=10 become
                        // onProgress(true, 3, 10, configuring_device, configuring_XX___).
                        listener.onProgress(true, cur, max, R.string.configuring_device, R.string.configuring_XX___);
                    } else if (eventCache != null) {
                        AppLog.logDebug(TAG, "Caching DeviceUpdate onProgress event");
                        // Only the counts are cached. Replay rebuilds the same call from Span's
                        // start and end and does not need the update target.
                        eventCache.put("DeviceUpdateOnProgress", new Span(cur, max));
                    }
                }

            });
        }

        @Override
        public void onConnectionLost() {
            AppLog.logDebug(TAG, "onConnectionLost");
        }

    };
    /**
     * Registered by attachDevice and startUpdate. Only the snoos-stopped callback does any work.
     */
    private DeviceListener snoopListener = new DeviceListener() {
        @Override
        public void onSnoosStopped() {
            // Restarts happen only between attachDevice and reset. reset removes this listener
            // before stopping the snoos, so its own stop cannot trigger a restart.
            if (snooping) {
                AppLog.logDebug(TAG, "Snoop was stopped, but we are using it. Restarting snoop");
                try {
                    snoop.beginSnoos(true);
                } catch (AppException e) {
                    // A failed restart is not rethrown. It is reported as a converter fault, or
                    // cached, directly on the calling thread without posting.
                    if (listener != null) {
                        listener.onNotConverterConnectedFault();
                    } else if (eventCache != null) {
                        AppLog.logDebug(TAG, "Caching onNotConverterConnectedFault event");
                        // The enum constant itself is the cached value, and setListener switches
                        // on it when replaying.
                        eventCache.put("onNotConverterConnectedFault", ConnectionEvent.onNotConverterConnectedFault);
                    }
                }
            }
        }

        @Override
        public void onConnectionLost() {
        }

        @Override
        public void onSnoosStarted() {
        }

        @Override
        public void onDeviceFound(DiscoveredDevice device) {
        }

        @Override
        public void onReaderReady() {
        }
    };

    ////////////////////////////////////////////
    // Constructor

    public C2ConnectionManager(KmpConnection connectionMonitor, CommandRunnerFactory transportFactory, NetworkManager networkManager,
                               UpdateController updateController, DeviceCheckService deviceCheckService, ObjectStore eventCache) {
        // eventCache may be null. The other dependencies are used without null checks, so they
        // must be non-null.
        this.eventCache = eventCache;
        this.connectionMonitor = connectionMonitor;
        this.transport = transportFactory;
        this.snoop = networkManager;
        this.updater = updateController;
        this.deviceManager = deviceCheckService;
    }

    ////////////////////////////////////////////
    // Public methods
    @Override
    public void reset() {
        // The log reads the connection state before anything below clears it.
        if (isConnected())
            AppLog.logInfo(TAG, "Resetting from connected state");
        else
            AppLog.logInfo(TAG, "Resetting");

        // Events cached for the previous session are discarded first.
        if (eventCache != null)
            eventCache.clear();

        // The listener is cleared before reset, so callbacks raised while the service resets do
        // not reach this manager.
        deviceManager.clearListener();
        deviceManager.reset();
        // The same order is used for the updater: detach deviceUpdateListener, then reset.
        updater.clearListener(deviceUpdateListener);
        updater.reset();
        // The listener must be removed before stopSnoos. snooping is still true at this point, so
        // a stop callback would otherwise restart the snoos.
        snoop.removeListener(snoopListener);
        snoop.stopSnoos();
        snooping = false;
        communicationDevice = null;
        updateFile = null;
        // Once this is null, callbacks already posted to the main looper, or arriving from a
        // still-running worker, go into eventCache and can be replayed to the next listener.
        listener = null;
        // The token is cancelled first, then the executor, then the worker thread is interrupted
        // if it is still alive. Each step is skipped when no batch has started.
        if (commandQueue != null)
            commandQueue.cancel();
        if (commandExecutor != null)
            commandExecutor.cancel();
        if (workerThread != null && workerThread.isAlive())
            workerThread.interrupt();
        // The connection monitor is reset only when a meter is present.
        if (connectionMonitor.getMeter() != null)
            connectionMonitor.reset();
    }

    @Override
    public void startDeviceCheck(KmpCommunicationDevice communicationDevice) {
        // The listener is set before checkDevice, so callbacks raised during the check are already
        // routed through deviceCheckListener.
        deviceManager.setListener(deviceCheckListener);
        deviceManager.checkDevice(communicationDevice);
    }

    public boolean isConnected() {
        // True only when both an update file and a meter are present. reset clears updateFile, so
        // it is false after any reset.
        return updateFile != null && connectionMonitor.getMeter() != null;
    }

    @Override
    public void setListener(ConnectionListener listener, boolean useEventCache) {
        // The listener is assigned before replaying, and the replay calls it directly. It must
        // therefore be non-null when useEventCache is true and a cache exists.
        this.listener = listener;

        if (eventCache != null) {
            AppLog.logDebug(TAG, "Resending events (" + eventCache.size() + "): " + useEventCache);
            if (useEventCache) {
                // Replay order is whatever order ObjectStore.values() returns. Each instanceof
                // branch mirrors the live path that stored that type.
                Collection<Object> events = eventCache.values();
                for (Object event_ : events) {
                    AppLog.logDebug(TAG, "Resending: " + event_);
                    if (event_ instanceof DataResult) {
                        DataResult event = ((DataResult) event_);
                        this.listener.onDeviceUpdateEvent(event.source != null ? event.source.serialNumber : null, event.status);
                    } else if (event_ instanceof Span) {
                        Span event = ((Span) event_);
                        // Mirrors the live onProgress path, so a replayed update progress
                        // looks like a live one.
                        this.listener.onProgress(true, event.start, event.end, R.string.configuring_device, R.string.configuring_XX___);
                    } else if (event_ instanceof DeviceSession) {
                        DeviceSession event = ((DeviceSession) event_);
                        // The DeviceSession fields go through the same SUCCESS/ERROR/other
                        // dispatch as a live device-check event.
                        notifyDeviceCheck(event.name, event.kind, event.level, event.options);
                    } else if (event_ instanceof OperationEvent) {
                        OperationEvent event = ((OperationEvent) event_);
                        // Only the four operation states stored by commandListener are expected.
                        // Any other state is traced and skipped.
                        switch (event.state) {
                            case onOperationStarted:
                                this.listener.onOperationStarted(event.message);
                                break;
                            case onOperationFinished:
                                this.listener.onOperationFinished(event.message);
                                break;
                            case onOperationCanceled:
                                this.listener.onOperationCanceled(event.message);
                                break;
                            case onOperationFailed:
                                this.listener.onOperationFailed(event.message);
                                break;
                            default:
                                AppLog.logTrace(TAG, "Unhandled C2ConnectionCommandListenerCachedEventCommand : " + event.state);
                                break;
                        }
                    } else if (event_ instanceof ProgressEvent) {
                        ProgressEvent event = ((ProgressEvent) event_);
                        this.listener.onProgress(event.indeterminate, event.current, event.total, event.titleResId, event.messageResId);
                    } else if (event_ instanceof OrderRequest) {
                        OrderRequest event = ((OrderRequest) event_);
                        this.listener.onCommandFinished(event.key, event.command, event.result);
                    } else if (event_ instanceof ConnectionEvent) {
                        // Only the two connection events are handled, and this class caches only
                        // onNotConverterConnectedFault itself.
                        switch ((ConnectionEvent) event_) {
                            case onNotConverterConnectedFault:
                                this.listener.onNotConverterConnectedFault();
                                break;
                            case OnDeviceDisconnected:
                                this.listener.onDeviceDisconnected();
                                break;
                            default:
                                AppLog.logTrace(TAG, "Unhandled cached event: " + event_);
                                break;
                        }
                    } else
                        AppLog.logTrace(TAG, "Unhandled cached event: " + event_);
                }
                // The cache is cleared after replay, so a later setListener call does not resend
                // the same events.
                eventCache.clear();
            } else {
                // With useEventCache false, cached events are discarded without being delivered.
                eventCache.clear();
            }
        } else {
            AppLog.logDebug(TAG, "Event caching disabled");
        }
    }

    @Override
    public void removeListener(ConnectionListener listener) {
        // The comparison is by identity, so a stale caller cannot detach a listener that has since
        // replaced it.
        if (this.listener == listener) {
            this.listener = null;
        }
    }

    @Override
    public void attachDevice(KmpCommunicationDevice device) {
        // The device must be non-null. Snooping is not started here; the flag only allows a
        // restart after the snoos stops.
        AppLog.logDebug(TAG, "setKmpCommunicationDevice to: " + device.serialNumber);
        snooping = true;
        snoop.addListener(snoopListener);
        updater.addListener(deviceUpdateListener);
        // executeCommands and the device-check callbacks read this field.
        communicationDevice = device;
    }

    @Override
    public void executeCommands(List<OrderCommand> orderCommands) {
        if (orderCommands == null)
            throw new IllegalArgumentException("Missing orderCommands");

        if (communicationDevice == null)
            throw new IllegalStateException("You have not set kmpCommunicationDevice");

        // Each batch gets a fresh token, and only this latest one is reachable from reset.
        commandQueue = new CancellationToken();

        AppLog.logDebug(TAG, "Executing commands!");
        // updateFile is passed as it stands, which may be null.
        commandExecutor = new CommandExecutor(communicationDevice, orderCommands, updateFile, commandListener, transport, commandQueue,
                connectionMonitor);
        // Each call starts a new thread, and the previous thread reference is overwritten.
        workerThread = new Thread(commandExecutor);
        workerThread.start();
    }

    @Override
    public void startUpdate(PackitFileDto packitFile, List<UpdateHandler> boxTaskList, List<UpdateHandler> devTaskList, final KmpCommunicationDevice communicationDevice) {
        if (packitFile == null)
            throw new IllegalArgumentException("Missing update file");
        if (communicationDevice == null)
            throw new IllegalArgumentException("Missing kmpCommunicationDevice");

        // Only the listeners are registered here. snooping and communicationDevice are left
        // untouched, so a snoos stop restarts the snoos only if attachDevice was called earlier.
        this.snoop.addListener(snoopListener);
        this.updater.addListener(deviceUpdateListener);
        // The updater is configured in this order: the update file, the box handlers via
        // setHandlers, the device handlers via queueHandlers, and finally the device flags.
        this.updater.setConfig(packitFile);
        this.updater.setHandlers(boxTaskList);
        this.updater.queueHandlers(devTaskList);
        this.updater.setDeviceFlags(communicationDevice, false, true);
    }

    ////////////////////////////////////////////
    // Private methods

    private void notifyDeviceCheck(String serialNumber, DeviceCheckState event, DeviceData data, DeviceCheckError error) {
        // Callers must ensure listener is non-null. SUCCESS passes only the data, ERROR passes the
        // serial and error, and every other state passes the serial and state.
        switch (event) {
            case SUCCESS:
                listener.onDeviceData(data);
                break;
            case ERROR:
                listener.onDeviceCheckError(serialNumber, error);
                break;
            default:
                listener.onDeviceCheckEvent(serialNumber, event);
                break;
        }
    }
}
