/*
 * Persists and loads Infrastructure rows through PersistenceManager. Reads run synchronously on
 * the caller's thread, while save marks the row modified and updates it on an AsyncTask, then
 * reports the outcome to a SaveCallback. A class-wide flag lets only one save run at a time across
 * all instances; a save requested while another is pending is ignored, and its callback never
 * runs.
 */
package com.selvomex.readyapp.infrastructure;

import android.os.AsyncTask;

import app.util.AppLog;
import com.selvomex.readyapp.db.PersistenceManager;
import com.selvomex.readyapp.db.model.Infrastructure;

import java.lang.ref.WeakReference;
import java.sql.SQLException;
import java.util.List;
import java.util.Objects;

public class InfrastructureRepositoryImpl implements InfrastructureStore
{

	/**
	 * Set by save and cleared in onPostExecute whether or not the callback is still reachable.
	 */
	private static boolean saving = false;

	private static class SaveTask extends AsyncTask<Infrastructure, Void, Boolean>
	{
		private final PersistenceManager persistence;
		/**
		 * Held weakly so a pending save does not keep the caller alive; if the callback has been
		 * collected, the result is discarded.
		 */
		private WeakReference<SaveCallback> callbackRef;

		SaveTask(PersistenceManager persistence, SaveCallback callback)
		{
			this.persistence = persistence;
			this.callbackRef = new WeakReference<>(callback);
		}

		@Override
		protected Boolean doInBackground(Infrastructure... params)
		{
			try
			{
				// Exactly one Infrastructure is expected. A null array or element raises
				// NullPointerException, which the catch below turns into false, just like a SQL
				// failure.
				if (Objects.requireNonNull(params).length != 1) return false;
				Objects.requireNonNull(params[0]).modified = true;
				return persistence.getDao(Infrastructure.class).update(params[0]) > 0;
			} catch (SQLException | NullPointerException ex)
			{
				AppLog.logError("InfrastructureSaveTask", "Failed to save infrastructure", ex);
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean result)
		{
			SaveCallback callback = callbackRef.get();
			if ( callback != null)
			{
				if (result == null)
				{
					AppLog.logVerbose("InfrastructureSaveTask", "Save infrastructure failed");
					callback.onSaveComplete(false);
				}
				else if (result)
				{
					AppLog.logInfo("InfrastructureSaveTask", "Save infrastructure success!");
					callback.onSaveComplete(true);
				}
				else
				{
					AppLog.logInfo("InfrastructureSaveTask", "Save infrastructure failed!");
					callback.onSaveComplete(false);
				}
			}

			saving = false;
		}
	}

	@Override
	public List<Infrastructure> getAll(PersistenceManager persistenceManager) throws SQLException
	{
		return persistenceManager.queryList(
				Infrastructure.class,
				persistenceManager.getTypedDao(Infrastructure.class).queryBuilder().prepare());
	}

	/*
	 * Save an existing Infrastructure in Database (by updating it)
	 */
	@Override
	public void save(PersistenceManager persistenceManager, Infrastructure infrastructure, SaveCallback callback)
	{
		if (!saving)
		{
			saving = true;
			new SaveTask(persistenceManager, callback).execute(infrastructure);
		}
	}

	/*
	 * Retrieve an Infrastructure from the Database by id.
	 */
	@Override
	public Infrastructure getById(PersistenceManager persistenceManager, int id) throws SQLException
	{
		Infrastructure result = persistenceManager.getTypedDao(Infrastructure.class).queryForId(id);
		// decryptFields runs on whatever queryForId returned, before it is handed back.
		persistenceManager.decryptFields(result);
		return result;
	}
}
