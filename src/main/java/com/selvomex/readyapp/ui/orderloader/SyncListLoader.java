package com.selvomex.readyapp.ui.orderloader;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import com.selvomex.readyapp.sync.SyncFactory;
import com.selvomex.readyapp.sync.SyncSession;

import java.util.List;

/**
 * Base loader that keeps a sync factory and sync task for loading items.
 */
public abstract class SyncListLoader<T> extends AsyncTaskLoader<List<T>> {

    /**
     * Last delivered result. onReset() clears it so the next start loads again.
     */
    private List<T> items = null;
    public Exception error = null;

    public SyncFactory syncRequest;
    public SyncSession.SyncTask syncListener;

    public SyncListLoader(Context context, SyncFactory syncRequest, SyncSession.SyncTask syncTask) {
        super(context);
        this.syncRequest = syncRequest;
        this.syncListener = syncTask;
    }

    @Override
    public void deliverResult(List<T> data) {
        // Keep the latest result for onStartLoading()
        items = data;
        if (isStarted()) {
            super.deliverResult(data);
        }

    }

    @Override
    protected void onReset() {
        super.onReset();

        // Ensure the loader is stopped
        onStopLoading();

        items = null;
    }

    @Override
    protected void onStartLoading() {
        // A cached result is delivered at once, without starting a new load.
        if (items != null) {
            // If we currently have a result available, deliver it
            // immediately.
            deliverResult(items);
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
}
