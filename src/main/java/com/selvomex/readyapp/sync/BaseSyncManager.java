/*
 * Runs a sync session on an Android AsyncTask and leaves the actual work to subclasses through
 * doSync. startSync cancels any previous SyncAsyncTask, records the new one in currentRequest and
 * executes it. The background thread calls syncWithRetry, which repeats doSync after an
 * UnknownIdException. Progress flows from setProgress through publishProgress to the listener on
 * the UI thread, and onPostExecute reports success or failure and then starts the DatabaseCleaner.
 * Subclasses use getClientParallelism and checkServerVersion to decide whether and how to use each
 * ServerApi client registered with setClient.
 */
package com.selvomex.readyapp.sync;

import android.os.AsyncTask;

import app.util.AppLog;
import app.util.Version;
import com.selvomex.meterdriver.deviceidentification.IDeviceTableFactory;
import com.selvomex.readyapp.AppConfig;
import com.selvomex.readyapp.cache.InfrastructureProvider;
import com.selvomex.readyapp.cache.MeterRepository;
import com.selvomex.readyapp.db.PersistenceManager;
import com.selvomex.readyapp.db.sync.UnknownIdException;
import com.selvomex.readyapp.error.DataException;
import com.selvomex.readyapp.error.DefaultAppException;
import com.selvomex.readyapp.logger2.DatabaseCleaner;
import com.selvomex.readyapp.loggermanager.registertable.DeviceFactory;
import com.selvomex.readyapp.loggermanager.registertable.RegisterTableSource;
import com.selvomex.readyapp.mapper.HttpRestClient;
import com.selvomex.readyapp.mapper.ServerApi;
import com.selvomex.readyapp.orderexecution.OrderExecutionManager;
import com.selvomex.readyapp.security.LoginManager;
import com.selvomex.readyapp.server.dto.FeaturesData;
import com.selvomex.readyapp.server.dto.GroupsData;
import com.selvomex.readyapp.server.dto.OrderListData;
import com.selvomex.readyapp.server.dto.VersionData;
import com.selvomex.readyapp.sync.transport.RouterClientImpl;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseSyncManager implements SyncSession {
	/**
	 * Package-private so SyncManagerFieldSetter can inject these dependencies; the constructor
	 * sets none of them, and onPostExecute reads persistenceManager.
	 */
	PersistenceManager persistenceManager;
	MeterRepository meterRepository;
	LoginManager security;

    OrderExecutionManager orderExecutionManager;
	InfrastructureProvider infrastructureProvider;
    IDeviceTableFactory deviceTableFactory;
    RegisterTableSource registerTable;
    DeviceFactory registerTableIndex;


    /**
     * Only device identity is set here; clients come later through setClient and the other
     * dependencies through SyncManagerFieldSetter.
     */
    public BaseSyncManager(String deviceName, String deviceId) {
		this.deviceName = deviceName;
		this.deviceId = deviceId;
	}

	/**
	 * getOrders, getGroups and getFeatures all throw UnsupportedOperationException at this level,
	 * so a subclass must override whichever of them it serves.
	 */
	@Override
	public OrderListData getOrders(SyncTask request) {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public GroupsData getGroups(SyncTask request) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Clients kept in the order setClient received them; nothing removes entries, so registering
	 * the same client twice lists it twice.
	 */
	protected final List<ServerApi> syncClients = new ArrayList<ServerApi>();
	protected String deviceName;
	protected String deviceId;
	
	
	/**
	 * Adds a client to be used during synchronization. A null client is ignored.
	 * @param client the client to add
	 */
	@Override
	public void setClient(ServerApi client) {
		if (client != null) {
			syncClients.add(client);
		}
	}
	/**
	 * Returns the max parallelism for the client, or 0 if syncing via this client is disabled.
	 * @param client the client to check
	 * @return the max parallelism
	 */
	protected int getClientParallelism(ServerApi client) {
		if (client == null) throw new IllegalArgumentException("ISyncClient was null");
		// Every other client type, including an HttpRestClient while alerts are enabled, gets a
		// parallelism of 1.
		int parallelism = 1;
		// disable sync using httpRestClient
		if (client instanceof HttpRestClient && !AppConfig.enableAlerts) {
            AppLog.logDebug("BaseSyncManager", "RestSyncClient is disabled, skipping sync via HttpRestClientImpl");
            return 0;
        } else if (client instanceof RouterClientImpl) {
			// A RouterClientImpl gets 3 when auto-update is enabled and 0 otherwise.
			if (AppConfig.enableAutoUpdate)
				parallelism =3;
			else {
				AppLog.logDebug("BaseSyncManager", "RouterSyncClient is disabled, skipping sync via RouterClientImpl");
				return 0;
			}
		}
		
		return parallelism;
	}
	
	/**
	 * The most recently started task; startSync uses it to cancel its predecessor, and
	 * clearListeners and onPostExecute reset it to null.
	 */
	protected SyncTask currentRequest;
	
	
	@Override
	public SyncTask startSync(final SyncListener listener) {
		SyncAsyncTask task = new SyncAsyncTask(listener);
		
		// Cancel current request
		if (currentRequest != null)
			currentRequest.clearListeners();
		// Assigned only after clearListeners, because that call nulls currentRequest and would
		// otherwise wipe out the new task.
		currentRequest = task;
		
		// execute() runs doInBackground on a worker thread; the task is returned at once so
		// callers can poll progress, swap the listener or cancel.
		task.execute();
		return task;
	}

    /**
     * Runs the actual synchronization. An UnknownIdException makes {@link #syncWithRetry(int)} try again.
     */
    abstract void doSync() throws UnknownIdException;
	
	/**
	 * Recursive retry: only UnknownIdException is retried, and any other exception propagates at
	 * once. With tries = 3, doSync runs up to four times (tries 3, 2, 1, 0) before the last
	 * UnknownIdException is rethrown.
	 */
	private void syncWithRetry(int tries) throws UnknownIdException {
        try {
			doSync();
		} catch(UnknownIdException ex) {
			if (tries > 0) {
				syncWithRetry(tries - 1);
			} else {
				throw ex;
			}
		}
	}
	
	
	
	@Override
	public FeaturesData getFeatures(SyncTask request) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Checks that the server's REST API version is supported by the app.
	 * 
	 * @param client Client used to fetch the server version
	 * @param request The current sync request
	 * @return Returns server version if we can continue, or throws exception if not
	 * @throws DefaultAppException if the server version is newer than the app's or older than the minimum
	 */
	protected Version checkServerVersion(ServerApi client, SyncTask request) throws DefaultAppException {
		if (client == null) throw new IllegalArgumentException("ISyncClient was null");
		if (request == null) throw new IllegalArgumentException("SyncRequest was null");
		AppLog.logInfo("BaseSyncManager", "Started getting server rest api version");
		
		VersionData versionData = client.fetchVersion(request);
		
		AppLog.logInfo("BaseSyncManager", String.format("REST API Version - Server: %s, App: %s", versionData.version, "1.7.3"));
		
		Version serverVersion = new Version(versionData.version);
		Version appVersion = new Version("1.7.3");
		Version minVersion = new Version("1.7.1");
		
		// Both checks need compareTo to return exactly 1 or -1. A server newer than 1.7.3 or older
		// than 1.7.1 is rejected, so 1.7.2 passes while 1.8.0 and 1.7.0 fail, if Version orders by
		// numeric component.
		if (serverVersion.compareTo(appVersion) == 1)
		{
			throw new DefaultAppException();
		}
		
		if (serverVersion.compareTo(minVersion) == -1)
		{
			throw new DefaultAppException();
		}
		
		AppLog.logInfo("BaseSyncManager", "Finished getting server rest api version");
		return serverVersion;
	}
	
	/**
	 * Serves as the SyncTask handed to listeners and operations. Device name and id live in the
	 * enclosing manager, so setDeviceName also affects later syncs.
	 */
	protected class SyncAsyncTask extends AsyncTask<Void, ProgressTracker, Boolean> implements com.selvomex.readyapp.sync.SyncSession.SyncTask {
		SyncListener listener;
		/**
		 * Starts as IN_PROGRESS; cancel() moves it to CANCELLED, and onPostExecute moves it to
		 * SUCCESS or FAILURE.
		 */
		SyncStatus state = SyncStatus.IN_PROGRESS;
		Exception error = null;
		ProgressTracker lastProgress;
		
		public SyncAsyncTask(SyncListener listener) {
			this.listener = listener;
		}
		
		@Override
		public void addListener(SyncListener listener) {
			// Replaces the single listener; there is no list, so the previous listener stops
			// receiving events.
			this.listener = listener;
		}
		
		@Override
		public void start() {
			// Started by startSync.
		}

		public void removeListener() {
			listener = null;
		}
		
		@Override
		public String getDeviceName() {
			return deviceName;
		}
		@Override
		public void setDeviceName(String deviceName) {
			BaseSyncManager.this.deviceName = deviceName;
		}
		
		@Override
		public void setProgress(ProgressTracker progress) {
			this.lastProgress = progress;
			// publishProgress hands the tracker to onProgressUpdate on the UI thread, which stores
			// it again and notifies the listener.
			publishProgress(progress);
		}
		
		@Override
		public ProgressTracker getProgress() {
			// Created lazily so operations can call setCurrentValue on it before any progress has
			// been published.
			if (lastProgress == null)
				lastProgress = new ProgressTracker(1);
			return lastProgress;
		}
		
		@Override
		public String getDeviceId() {
			return deviceId;
		}
		
		@Override
		public void cancel() {
			// Only sets the cooperative flag; the AsyncTask keeps running until an operation
			// reaches throwIfCancelled.
			state = SyncStatus.CANCELLED;
		}
		
		@Override
		public Exception getError() {
			return error;
		}
		
		@Override
		public void clearListeners() {
			// Called by startSync on the previous task: it clears the manager's current request,
			// interrupts the AsyncTask via super.cancel(true) and notifies the listener through
			// onCancel. It leaves state unchanged.
			currentRequest = null;
			super.cancel(true);
			if (listener != null) {
				listener.onCancel(this);
			}
		}
		
		@Override
		public void throwIfCancelled() throws DataException {
			// Operations call this between steps, so a cancel() aborts the run with a
			// DataException that doInBackground records as the error.
			if (isSyncCancelled()) throw new DataException();
		}
		
		public boolean isSyncCancelled(){
			return state == SyncStatus.CANCELLED;
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				// Three retries allow up to four doSync attempts; whatever exception remains is
				// stored in error and the result becomes FALSE.
				syncWithRetry(3);
				return Boolean.TRUE;
			} catch (Exception ex) {
                AppLog.logError("BaseSyncManager", "Failed to synchronize: " + ex.getMessage(), ex);
                error = ex;
			}
			return Boolean.FALSE;
		}
		
		@Override
		protected void onProgressUpdate(ProgressTracker... values) {
			// Runs on the UI thread; values holds the single tracker passed to publishProgress.
			lastProgress = values[0];
			if (listener != null)
				listener.onProgress(this, lastProgress);
		}
		
		@Override
		protected void onPostExecute(Boolean success) {
			// A cooperative cancel also ends here as FAILURE, since its DataException makes
			// doInBackground return FALSE.
			state = success ? SyncStatus.SUCCESS : SyncStatus.FAILURE;
			
			currentRequest = null;
			if (listener != null)
			{
				AppLog.logInfo("BaseSyncManager", "Request done: " + state);
				if (success)
					listener.onFinish(this);
				else
					listener.onFailure(this);
			}

			// The cleaner starts after every finished run, whether it succeeded or failed, and
			// only after the listener has been told.
			AppLog.logInfo("BaseSyncManager", "Starting DatabaseCleaner");
			DatabaseCleaner cleaner = DatabaseCleaner.getInstance(persistenceManager);
			cleaner.start();
		}
		
	}
}
