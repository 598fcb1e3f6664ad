/*
 * Declares loading one Infrastructure by id, loading all of them, and saving one asynchronously,
 * each given the PersistenceManager to use; save returns at once and reports success through
 * SaveCallback.
 */
package com.selvomex.readyapp.infrastructure;

import com.selvomex.readyapp.db.PersistenceManager;
import com.selvomex.readyapp.db.model.Infrastructure;

import java.sql.SQLException;
import java.util.List;

public interface InfrastructureStore
{
	interface SaveCallback
	{
		void onSaveComplete(boolean success);
	}

	Infrastructure getById(PersistenceManager persistenceManager, int id) throws SQLException;

	List<Infrastructure> getAll(PersistenceManager persistenceManager) throws SQLException;

	void save(PersistenceManager persistenceManager, Infrastructure infrastructure, SaveCallback callback);
}
