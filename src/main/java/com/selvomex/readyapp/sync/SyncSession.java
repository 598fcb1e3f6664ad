/*
 * Defines a synchronization session. It starts a SyncTask, exposes the group, order and feature
 * data for a task, and carries ProgressTracker, which turns per-step values into one overall
 * percent.
 */
package com.selvomex.readyapp.sync;

import com.selvomex.readyapp.error.DataException;
import com.selvomex.readyapp.mapper.ServerApi;
import com.selvomex.readyapp.server.dto.FeaturesData;
import com.selvomex.readyapp.server.dto.GroupsData;
import com.selvomex.readyapp.server.dto.OrderListData;

import java.util.HashMap;

/// SyncSession provides management of current synchronization process
/// and related synchronization data
public interface SyncSession {
    void setClient(ServerApi api);

    SyncTask startSync(SyncListener listener);
    GroupsData getGroups(SyncTask task);
    OrderListData getOrders(SyncTask task);
    FeaturesData getFeatures(SyncTask task);

    enum SyncStatus {
        IN_PROGRESS,
        SUCCESS,
        FAILURE,
        CANCELLED
    }

    interface SyncTask {
        void cancel();
        boolean isCancelled();
        void throwIfCancelled() throws DataException;

        void setDeviceName(String deviceName);
        String getDeviceName();

        void start();
        String getDeviceId();

        void addListener(SyncListener listener);
        void clearListeners();

        void setProgress(ProgressTracker progress);
        ProgressTracker getProgress();

        Exception getError();
    }

    /// Interface to provide view progress of a synchronization.
    interface SyncListener {
        void onFailure(SyncTask task);
        void onProgress(SyncTask task, ProgressTracker progress);
        void onCancel(SyncTask task);
        void onFinish(SyncTask task);
    }

    /**
     * Steps are numbered from 1 to total, and each holds a value meant as 0 to 100. totalSteps
     * must be at least 1, because getStepValue reads the entry for current, which starts at 1.
     */
    class ProgressTracker {
        final int total;
        int current = 1;
        final HashMap<Integer, Integer> steps;

        public ProgressTracker(int totalSteps) {
            total = totalSteps;
            steps = new HashMap<>(totalSteps);
            for (int i = 1; i <= total; i++) {
                steps.put(i, 0);
            }
        }

        /**
         * When set, getPercent counts only the steps before current as done.
         */
        boolean finished = false;

        /**
         * Writes to the current step only, and returns this so calls can be chained.
         */
        public ProgressTracker setCurrentValue(int progress) {
            setStepValue(current, progress);
            return this;
        }

        public int getStepValue() {
            return steps.get(current);
        }

        /**
         * Take 3 steps with current at 2 and step 2 at 50: 100 + 50 = 150, and divided by 3 that
         * gives 50. Steps after current add nothing, whatever values they store. With finished
         * set, current at 3 and step 3 below 100, the result is 200 / 3 = 66.
         */
        public int getPercent() {
            if (current == total && getStepValue() == 100) return 100;
            // when the following holds true, we can return the percentage of the total steps
            // achieved thus far.
            if (finished) {
                return (int) (((float) (current - 1) * 100) / total);
            }

            // Otherwise completed steps count as 100 and the current step
            // contributes its own value to the final percentage value
            int idx = 1;
            int sum = 0;
            while (idx <= total) {
                if (idx < current) {
                    sum += 100;
                } else if (idx == current) {
                    sum += steps.get(idx);
                }
                idx += 1;
            }
            return sum / total;
        }

        /**
         * Stays on the last step instead of moving past total.
         */
        public void advance() {
            if (current + 1 > total)
                return;
            current = current + 1;
        }

        public void setStepValue(int step, int progress) {
            // Out-of-range steps are ignored without error.
            if (step < 1 || step > total)
                return;
            steps.put(step, progress);
        }

        public int getCurrentStep() {
            return current;
        }
    }
}
