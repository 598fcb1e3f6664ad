/*
 * Wraps an input stream and reports read progress as a percentage to a sync task, which can also
 * cancel the transfer through it. Each read method counts bytes and then calls updateProgress.
 * Mark, reset, skip, available and close pass straight to the wrapped stream.
 */
package com.selvomex.readyapp.util;

import com.selvomex.readyapp.sync.SyncSession;

import java.io.IOException;
import java.io.InputStream;

public class ProgressInputStream extends InputStream {
    private InputStream source;
    private long totalSize;
    private long bytesRead;
    /**
     * Last percent handed to the listener. It starts at 0, so the first report comes once 20% is
     * reached.
     */
    private long lastReportedPercent;
    private SyncSession.SyncTask listener;

    public ProgressInputStream(InputStream source, long totalSize, SyncSession.SyncTask listener) {
        this.source = source;
        this.totalSize = totalSize;
        this.listener = listener;
    }

    @Override
    public int available() throws IOException {
        return source.available();
    }

    @Override
    public void close() throws IOException {
        source.close();
    }

    @Override
    public void mark(int readlimit) {
        source.mark(readlimit);
    }

    @Override
    public boolean markSupported() {
        return source.markSupported();
    }

    @Override
    public int read() throws IOException {
        ++bytesRead;
        updateProgress();
        return source.read();
    }

    @Override
    public synchronized void reset() throws IOException {
        source.reset();
    }

    @Override
    public long skip(long byteCount) throws IOException {
        return source.skip(byteCount);
    }

    @Override
    public int read(byte[] buffer) throws IOException {
        int bytes = source.read(buffer);
        bytesRead += bytes;
        updateProgress();
        return bytes;
    }

    @Override
    public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
        int bytes = source.read(buffer, byteOffset, byteCount);
        bytesRead += bytes;
        updateProgress();
        return bytes;
    }

    private void updateProgress() throws IOException {
        // Integer percent of totalSize. For example, 250 of 1000 bytes gives 25; with
        // lastReportedPercent at 0 that passes the 20-point step and is reported, and the next
        // report waits until 45%.
        int percent = (int)(bytesRead*100/totalSize);
        if (percent - lastReportedPercent >= 20) { // only update on >=20% progress
            lastReportedPercent = percent;
            if (listener != null) {
                // Cancellation is checked only when a report is due, and it surfaces as an
                // IOException so the code reading the stream stops.
                if (listener.isCancelled()) throw new IOException("SyncCancelled");
                SyncSession.ProgressTracker progress = listener.getProgress();
                progress.setCurrentValue(percent);
                listener.setProgress(progress);
            }
        }
    }
}
