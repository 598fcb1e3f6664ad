/*
 * Registers the device with the configured servers and keeps the server connection settings in the
 * database's secure string store. start cancels any running RegisterTask, stores the listener,
 * settings and device identity, and launches a new AsyncTask. That task's background work tries
 * each added ServerApi's login in turn, and its state and error carry the outcome to the callback
 * on the main thread. Static helpers save, compare and clear the stored settings; saving also
 * resets the delta sync sequence numbers. The task field is shared with the inner task, which
 * clears it when cancelled or finished.
 */
package com.selvomex.readyapp.sync;

import android.content.Context;
import android.os.AsyncTask;

import com.selvomex.readyapp.App;
import com.selvomex.readyapp.AppConfig;
import com.selvomex.readyapp.db.PersistenceManager;
import com.selvomex.readyapp.mapper.HttpRestClient;
import com.selvomex.readyapp.mapper.ServerApi;
import com.selvomex.readyapp.sync.transport.RouterClientImpl;
import app.util.AppLog;

import java.util.ArrayList;
import java.util.List;

public class RegisterMobileManagerImpl implements SyncLauncher {
    PersistenceManager database;
    protected RegisterTask task;
    protected PcSettings settings;
    protected String deviceName;
    protected String deviceId;
    protected SyncCallback listener;
    private final List<ServerApi> syncClients = new ArrayList<>();

    public RegisterMobileManagerImpl(Context ctx) {
        App app = (App) ctx;
        // The app's database component fills the injected fields, such as database.
        app.getAppDatabase().inject(this);
    }

    /**
     * Writes each connection field under a fixed key, storing ws_host_name as null when the
     * settings carry no WebSocket URI. The delta sync sequence numbers are reset on every save.
     */
    public static void saveSettings(PersistenceManager database, PcSettings pcSettings) {
        RegisterMobileManagerImpl.settingsChanged(database, pcSettings);
        if (pcSettings == null) {
            throw new RuntimeException("RegisterMobileManagerImplpcSettings was null ");
        }
        database.setSecureString("server_host_name", pcSettings.serviceUrl.getHost());
        database.setSecureString("server_path", pcSettings.serviceUrl.getPath());
        // getPort returns -1 when the URL has no explicit port, and "-1" is then stored as the
        // port string.
        database.setSecureString("server_port", pcSettings.serviceUrl.getPort() + "");
        database.setSecureString("server_discovery_port", pcSettings.dicoveryPort + "");
        database.setSecureString("server_utility_name", pcSettings.utilityName);
        database.setSecureString("server_ip_address_1", pcSettings.ipAddress1);
        database.setSecureString("server_ip_address_2", pcSettings.ipAddress2);
        database.setSecureString("server_ip_address_3", pcSettings.ipAddress3);
        database.setSecureString("server_ssl_fingerprint", pcSettings.sslFingerprint);
        database.setSecureString("server_token", pcSettings.authToken);
        database.setSecureString("ws_host_name", pcSettings.wsUri==null?
                null : pcSettings.wsUri.toString());
        database.setSecureString("ws_ssl_fingerprint", pcSettings.wsSslFingerPrint);
        database.setSecureString("ws_server_id", pcSettings.wsServerId);
        database.setSecureString("ws_mobile_id", pcSettings.wsMobileId);
        database.setSecureString("ws_net_id", pcSettings.wsNetId);
        database.setSecureString("ws_encryption_key", pcSettings.wsEncryptionKey);
        database.resetDeltaSyncSeqNos();
    }

    @Override
    public void setClient(ServerApi client) {
        // Null clients are ignored. Clients accumulate in insertion order, and registration tries
        // them in that order.
        if (client != null)
            syncClients.add(client);
    }

    @Override
    public SyncHandle start(SyncCallback listener, PcSettings settings, String deviceName, String deviceId) {
        // The running task is cancelled before the new listener is stored, so the previous
        // listener receives its onFinish.
        if (this.task != null)
            this.task.cancelTask();

        this.listener = listener;
        this.settings = settings;
        this.deviceName = deviceName;
        this.deviceId = deviceId;

        task = new RegisterTask(listener);
        task.execute();
        return task;
    }

    /**
     * Runs registration synchronously on the caller's thread. A task is created only when none
     * exists, to hold the outcome.
     */
    void runRegistration() {
        if (task == null)
            task = new RegisterTask(listener);
        runRegistration(task);
    }

    private void runRegistration(RegisterTask task) {
        Exception err = null;
        try {
            for (ServerApi syncClient : syncClients) {
                // && binds tighter than ||, so disabled alerts skip only HTTP clients and disabled
                // auto-update skips only router clients.
                if (!AppConfig.enableAlerts && syncClient instanceof HttpRestClient ||
                    !AppConfig.enableAutoUpdate && syncClient instanceof RouterClientImpl) {
                    continue;
                }
                boolean loggedIn;
                try {
                    // A failing login records its exception and moves on to the next client.
                    loggedIn = syncClient.login(database, settings, deviceName, deviceId);
                } catch (Exception e) {
                    err = e;
                    continue;
                }
                // an answer from a client discards the error of an earlier one
                err = null;
                // A false login does not stop the loop. Example: A throws, B returns false, C
                // throws; err ends as C's exception and the task ends in ERROR.
                if (loggedIn)
                    break;
            }
            if (err != null)
                throw err;
            // This is also reached when no client was added or every client was skipped, so an
            // empty list counts as success.
            task.state = SyncState.SUCCESS;
        } catch (Exception e) {
            AppLog.logWarn("RegisterMobileManagerImpl", "Error registering mobile: " + e.getMessage());
            task.state = SyncState.ERROR;
            task.error = e;
        }
    }

    /**
     * Concatenates the stored host, path, port and utility name and compares the result with the
     * same fields from the new settings. It returns false when nothing is stored or the stored
     * text equals "localhost". Example: stored host1, /svc, 443 and U give "host1/svc443U", and
     * new settings that differ in any part return true.
     */
    public static boolean settingsChanged(PersistenceManager database, PcSettings settings) {
        if (settings == null) {
            throw new RuntimeException("RegisterMobileManagerImplpcSettings was null ");
        }
        String unique = database.getSecureString("server_host_name", "") + database.getSecureString("server_path", "") + database.getSecureString("server_port", "") + database.getSecureString("server_utility_name", "");
        if (unique.length() == 0 || unique.equals("localhost"))
            return false;
        String newUnique = settings.serviceUrl.getHost() + settings.serviceUrl.getPath() + settings.serviceUrl.getPort() + settings.utilityName;
        AppLog.logVerbose("RegisterMobileManagerImpl", String.format("Comparing old: '%s' with new '%s'", unique, newUnique));
        return unique.compareTo(newUnique) != 0;
    }

    /**
     * Clears the same keys that saveSettings writes, but leaves the delta sync sequence numbers
     * untouched.
     */
    public static void clearSettings(PersistenceManager database) {
        database.setSecureString("server_host_name", null);
        database.setSecureString("server_path", null);
        database.setSecureString("server_port", null);
        database.setSecureString("server_discovery_port", null);
        database.setSecureString("server_utility_name", null);
        database.setSecureString("server_ip_address_1", null);
        database.setSecureString("server_ip_address_2", null);
        database.setSecureString("server_ip_address_3", null);
        database.setSecureString("server_ssl_fingerprint", null);
        database.setSecureString("server_token", null);
        database.setSecureString("ws_host_name", null);
        database.setSecureString("ws_ssl_fingerprint", null);
        database.setSecureString("ws_server_id", null);
        database.setSecureString("ws_mobile_id", null);
        database.setSecureString("ws_net_id", null);
        database.setSecureString("ws_encryption_key", null);
    }

    /**
     * Also the SyncHandle given to callers. state starts as IN_PROGRESS and is set by
     * runRegistration.
     */
    public class RegisterTask extends AsyncTask<Void, SyncToken, Boolean> implements SyncHandle {
        SyncState state = SyncState.IN_PROGRESS;
        SyncToken progress;
        Exception error;

        public RegisterTask(SyncCallback syncCallback) {
            // Assigns the outer class's listener; the task holds no listener of its own.
            listener = syncCallback;
        }

        void cancelTask() {
            // Clearing the outer task field first means a later start or runRegistration call
            // creates a fresh task.
            task = null;
            super.cancel(true);
            if (listener != null) {
                listener.onFinish(this);
            }
        }

        @Override
        public Exception getError() {
            return error;
        }

        @Override
        public void cancel() {
            // The listener is dropped before cancelling, so an explicit cancel sends no onFinish
            // callback.
            listener = null;
            cancelTask();
        }

        @Override
        public SyncState getState() {
            return state;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            try {
                runRegistration(this);
                // runRegistration catches its own errors, so the result is read from this task's
                // state.
                return (state == SyncState.SUCCESS);
            } catch (Exception e) {
                AppLog.logError("RegisterMobileManagerImpl", "Failed to register mobile", e);
                return Boolean.FALSE;
            }
        }

        @Override
        protected void onProgressUpdate(SyncToken... values) {
            // Only the first token of each progress update is kept and forwarded.
            progress = values[0];
            if (listener != null) {
                listener.onResult(this, progress);
            }
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // Runs on the main thread. success is always a non-null value from doInBackground, so
            // unboxing it is safe.
            if (listener != null) {
                if (success)
                    listener.onSuccess(this);
                else
                    listener.onFailure(this);
            }
            // Clearing task here lets a later start skip cancelling a task that has already
            // finished.
            task = null;
        }
    }
}
