/*
 * Runs database housekeeping on a background thread owned by a process-wide singleton. start()
 * launches the task, which first deletes orphaned logger register values in batches of 1000,
 * pausing one second between batches, and then removes old completed meter exchanges. Any
 * exception ends the run and is logged, so later steps are skipped.
 */
package com.selvomex.readyapp.logger2;

import app.util.AppLog;
import com.selvomex.readyapp.db.PersistenceManager;
import com.selvomex.readyapp.meterexchange.MeterExchangeUtil;

import java.util.Locale;

public class DatabaseCleaner {

    private final PersistenceManager database;
    /**
     * The first getInstance call creates this instance, and later calls return it and ignore their
     * argument.
     */
    private static DatabaseCleaner instance;

    /**
     * Kept across start() calls and replaced only after it has terminated.
     */
    private Thread thread = null;

    private DatabaseCleaner(PersistenceManager database) {
        this.database = database;
    }

    public static DatabaseCleaner getInstance(PersistenceManager database) {
        if (instance == null) {
            instance = new DatabaseCleaner(database);
        }

        return instance;
    }

    private Runnable task = new Runnable() {
        @Override
        public void run() {
            try {
                deleteDisconnectedValues();
                removeOrphanedData();

                AppLog.logDebug("DatabaseCleaner", "Database cleaner finished.");
            } catch (Exception e) {
                AppLog.logVerbose("DatabaseCleaner", "Database cleaner failed during run.");
                AppLog.logError("DatabaseCleaner", e.getMessage(), e);
            }
        }
    };

    private void removeOrphanedData() {
        MeterExchangeUtil.deleteOldCompletedMeterExchanges(database);
    }

    private void deleteDisconnectedValues() throws InterruptedException {

        final int cleaningBuffer = 1000; // Clean 1000 entries at a time with a pause in between
        int entriesToClean = LoggerManager.countOrphanValues(database);

        // The loop recounts after every batch, so it ends only when the count reaches zero. If
        // each batch removes 1000 rows, 2500 orphans take three passes and three sleeps.
        while (entriesToClean > 0) {
            AppLog.logDebug("DatabaseCleaner", String.format(Locale.getDefault(), "Cleaning %d of %d disconnected register values in database.", cleaningBuffer, entriesToClean));
            LoggerManager.deleteOrphanValues(database, cleaningBuffer);
            entriesToClean = LoggerManager.countOrphanValues(database);
            // An interrupt here throws InterruptedException, which the task's catch logs, and
            // removeOrphanedData is then skipped.
            Thread.sleep(1000);
        }
    }

    public void start() {
        if (thread == null) {
            thread = new Thread(task);
        }
        // A Java thread can be started only once, so a finished thread is swapped for a fresh one.
        // A thread that is still running is neither NEW nor TERMINATED and falls to the else
        // branch.
        if (thread.getState() == Thread.State.TERMINATED) {
            thread = new Thread(task);
        }
        if (thread.getState() == Thread.State.NEW) {
            thread.start();
        }
        else {
            AppLog.logDebug("DatabaseCleaner", "Database already running.");
        }
    }
}
