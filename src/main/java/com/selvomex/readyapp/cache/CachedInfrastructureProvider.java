/*
 * Keeps an in-memory list of InfrastructureDraft objects, built from the rows the infrastructure
 * store's getAll returns, and answers serial-number lookups from it. getInfrastructures builds the
 * list lazily under lock whenever it is null. refresh runs that same lazy load on a new thread.
 * refreshInfrastructure swaps out one entry on a new thread, also under the lock. reset only nulls
 * the list, so the next load rebuilds it from scratch. The constructor hands the instance to the
 * app database's inject method, and InfrastructureProviderInjector has setters for the two fields
 * that every load reads.
 */
package com.selvomex.readyapp.cache;

import android.content.Context;

import com.selvomex.readyapp.App;
import com.selvomex.readyapp.db.PersistenceManager;
import com.selvomex.readyapp.db.model.Infrastructure;
import com.selvomex.readyapp.infrastructure.InfrastructureStore;

import app.util.AppLog;
import com.google.common.base.Stopwatch;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Loads infrastructures from the database into an in-memory cache.
 */
public class CachedInfrastructureProvider implements InfrastructureProvider {

	/**
	 * Monitor shared by the full load and single-entry reloads, so concurrent callers wait instead
	 * of building the list twice.
	 */
	private final Object lock = new Object();
	
	/**
	 * Null means not loaded yet, cleared by reset, or a failed load; in all three cases the next
	 * getInfrastructures reloads.
	 */
	private List<InfrastructureDraft> infrastructures;

	/**
	 * True while a full load or a single reload runs; findInfrastructure reads it without taking
	 * the lock.
	 */
	private boolean loading = false;

    /**
     * Package-private so InfrastructureProviderInjector can assign it; both the full and single
     * loads query through it.
     */
    InfrastructureStore infrastructureDao;
    PersistenceManager persistenceManager;
    
    public CachedInfrastructureProvider(Context context) {
        // Goes through the application context so the App instance is reached whichever Context
        // the caller passes.
        App app = (App) context.getApplicationContext();
        app.getAppDatabase().inject(this);
	}
	
	/**
	 * Assigns a new empty list to the field first, then adds one draft per row; on SQLException
	 * the field goes back to null so the next getInfrastructures tries again. Callers hold lock.
	 */
	private void loadInfrastructures(){
		loading = true;
		
		infrastructures = new ArrayList<>();
		try {
			Stopwatch stopWatch = Stopwatch.createStarted();
			List<Infrastructure> infrastructureList;
			AppLog.logInfo(TAG, "Cache - Fetching infrastructures...");
            infrastructureList = infrastructureDao.getAll(persistenceManager);
            AppLog.logInfo(TAG, "Cache - Fetching infrastructures finished");
            AppLog.logInfo(TAG, "CACHE-LOAD-METER-TIME: " + stopWatch);
			
			// The stopwatch is restarted so the conversion step is timed separately from the
			// query.
			stopWatch.reset();
			stopWatch.start();

			AppLog.logInfo(TAG, "Cache - Creating Infrastructure list...");			
			for (Infrastructure entry : infrastructureList) {
				// Stops filling if reset nulled the field while this loop was running, since reset
				// does not take the lock.
				if (infrastructures == null) break;
				infrastructures.add(new InfrastructureDraft(entry));
			}
			AppLog.logInfo(TAG, "Cache - Creating Infrastructure list finished");
			AppLog.logInfo(TAG, "CACHE-BUILD-TIME: " + stopWatch);			
		} catch (SQLException ex) {
			AppLog.logError(TAG, "Failed to build CachedInfrastructure list", ex);
			infrastructures = null;
		}
		
		loading = false;
	}
		
	/**
	 * The null check and the load share the lock, so a second caller blocks until the first load
	 * ends and then sees the list. The field is returned after the lock is released, so a failed
	 * load yields null.
	 */
	public List<InfrastructureDraft> getInfrastructures() {		
		synchronized (lock) {		
			if( infrastructures == null ){				
				loadInfrastructures();
			}			
		}
		return infrastructures;
	}
	
	public boolean isLoading(){
		return loading;
	}

	@Override
	public void reset() {
		// Clears without the lock; nothing reloads until getInfrastructures or refresh is called.
		infrastructures = null;
	}
	
	@Override
	public InfrastructureDraft findInfrastructure(String serialNumber) {	
		
		// While a load is marked running, entering the lock waits for it to finish; a null list
		// afterwards means it failed.
		if( isLoading() ){
			synchronized (lock) {
				if( infrastructures == null ){
					return null;
				}
			}			
		}
		if( infrastructures == null ){
			return null;
		}

		// Scans in list order and returns the first exact serial-number match, so with duplicate
		// serials the earliest entry wins.
		for (int i = 0; i < infrastructures.size(); i++) {			
			final InfrastructureDraft infrastructure = infrastructures.get(i);
			if( infrastructure.serialNumber.equals(serialNumber) ){
				return infrastructure;
			}			
		}
		return null;
	}
	
	/**
	 * Removes the draft by equals, fetches its row by id, and appends a copy that merges the old
	 * draft with the fresh row, so the refreshed entry moves to the end of the list. Callers hold
	 * lock.
	 */
	private void reloadInfrastructure(InfrastructureDraft infrastructureDraft){
		loading = true;

		if( !infrastructures.contains(infrastructureDraft) ){
			return;
		}

		infrastructures.remove(infrastructureDraft);

		try {
			Stopwatch stopWatch = Stopwatch.createStarted();
			Infrastructure infrastructure;
			AppLog.logInfo(TAG, "Cache - Fetching infrastructure...");
			infrastructure = infrastructureDao.getById(persistenceManager, infrastructureDraft.getId());
			AppLog.logInfo(TAG, "Cache - Fetching infrastructure finished");
			AppLog.logInfo(TAG, "CACHE-LOAD-METER-TIME: " + stopWatch);

			stopWatch.reset();
			stopWatch.start();

			// A row missing from the database leaves the draft removed from the cache.
			if( infrastructure != null ){
				AppLog.logInfo(TAG, "Cache - Creating Infrastructure...");
				infrastructures.add(InfrastructureDraft.copyWith(infrastructureDraft, infrastructure));
				AppLog.logInfo(TAG, "Cache - Creating Infrastructure finished");
				AppLog.logInfo(TAG, "CACHE-BUILD-TIME: " + stopWatch);
			}else{
				AppLog.logVerbose(TAG, "Infrastructure with serial number "+infrastructureDraft.serialNumber+" not found in database");
			}
		} catch (SQLException ex) {
			AppLog.logError(TAG, "Failed to build CachedInfrastructure", ex);
			// A failed query drops the whole cache, so the next getInfrastructures rebuilds every
			// entry.
			infrastructures = null;
		}

		loading = false;
	}
	
	@Override
	public void refresh(){
		// Runs the lazy load off the calling thread; if the list is already loaded this does
		// nothing, so call reset first to force a rebuild.
		Thread thread = new Thread(new Runnable() {	
			@Override
			public void run() {				
				getInfrastructures();
			}
		});		
		thread.start();
	}
	
	@Override
	public void refreshInfrastructure(final InfrastructureDraft draft){
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				// Same lock as getInfrastructures, so a single reload never overlaps a full load.
				synchronized (lock) {
					reloadInfrastructure(draft);
				}
			}
		});
		thread.start();
	}
	
	private static final String TAG = "CachedInfrastructureProvider";
}
