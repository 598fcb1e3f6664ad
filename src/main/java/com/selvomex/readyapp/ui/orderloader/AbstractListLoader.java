package com.selvomex.readyapp.ui.orderloader;

import androidx.loader.content.AsyncTaskLoader;

import com.selvomex.readyapp.db.PersistenceManager;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

/**
 * List loader backed by a database query. It keeps the last result so a restart can reuse it
 * instead of querying again.
 */
public abstract class AbstractListLoader<T> extends AsyncTaskLoader<List<T>> {

    protected final PersistenceManager database;

    protected abstract List<T> queryItems() throws SQLException;

    private List<T> cachedData = null;

    public AbstractListLoader(PersistenceManager db) {
        super(db.getContext());
        this.database = db;
    }

    @Override
    public void deliverResult(List<T> data) {
        // Keep the latest result for onStartLoading()
        cachedData = data;
        if (isStarted()) {
            super.deliverResult(data);
        }

    }

    @Override
    protected void onReset() {
        super.onReset();

        // Ensure the loader is stopped
        onStopLoading();

        // Dropping the cache makes the next start run queryItems() again.
        cachedData = null;
    }

    @Override
    protected void onStartLoading() {
        if (cachedData != null) {
            // If we currently have a result available, deliver it
            // immediately.
            deliverResult(cachedData);
        } else {
            // Otherwise retrieve...
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        // Attempt to cancel the current load task if possible.
        cancelLoad();
    }

    @Override
    public List<T> loadInBackground() {
        try {
            return queryItems();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        // A failed query yields an empty list, never null, so callers cannot tell a failure from
        // no rows.
        return Collections.emptyList();
    }
}
