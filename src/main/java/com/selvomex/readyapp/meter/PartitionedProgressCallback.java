/*
 * Combines progress reports from successive partitions into one running total for a wrapped
 * callback. The first report fixes partitionSize from its max and estimates the total as
 * partitionCount times that size. The caller must call setCurrentPartition before each partition's
 * reports, or the offset stays at the previous partition.
 */
package com.selvomex.readyapp.meter;

import app.util.AppLog;

public class PartitionedProgressCallback implements KmpSession.ProgressCallback {

    KmpSession.ProgressCallback listener;

    int partitionCount = 0;
    int currentPartition = 0;
    int totalProgressEstimate = 0;
    int partitionSize = 0;

    public PartitionedProgressCallback(KmpSession.ProgressCallback progressListener, int partitionCount) {
        this.listener = progressListener;
        this.partitionCount = partitionCount;
    }

    @Override
    public void onProgress(int progress, int max) {

        // Initial pass / register reads from first partition
        if (totalProgressEstimate == 0 && partitionSize == 0) {
            this.partitionSize = max;
            this.totalProgressEstimate = partitionCount * max;
        }

        // Final register read might have a big partition, adjust final estimate
        if (progress == 1 && currentPartition + 1 == partitionCount) {
            int prev = totalProgressEstimate;
            totalProgressEstimate = (partitionCount - 1) * partitionSize + max;
            AppLog.logInfo("PartitionedKmpProgressCallback", "onProgress; adjusted calculated total: " + prev + " -> " + totalProgressEstimate);
        }

        // Every earlier partition is counted at the first partition's size, so index 1 at progress
        // 10 gives 1*50+10 = 60.
        int totalProgress = currentPartition * partitionSize + progress;
        AppLog.logInfo("PartitionedKmpProgressCallback", String.format("onProgress; partition: %3s/%3s progress: %3s/%3s totalProgress:%4s/%4s", currentPartition + 1, partitionCount, progress, max, totalProgress, totalProgressEstimate));

        // With no listener the totals are only logged.
        if (listener != null) {
            listener.onProgress(totalProgress, totalProgressEstimate);
        }
    }

    public void setCurrentPartition(int partition) {
        this.currentPartition = partition;
    }

}
