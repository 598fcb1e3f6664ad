/*
 * Holds what a command runner needs for one meter: the device, the order command, the progress
 * tracker and the open connection, kept in final fields. A subclass implements execute to carry
 * the command out.
 */
package com.selvomex.readyapp.commandrunners;

import com.selvomex.readyapp.connection.KmpCommunicationDevice;
import com.selvomex.readyapp.connection.KmpConnection;
import com.selvomex.readyapp.db.model.OrderCommand;
import com.selvomex.readyapp.order.status.ProgressTracker;
import com.selvomex.readyapp.order.status.StatusHolder;

/**
 * Runs one order command on a meter over an open connection and reports its outcome.
 */
public abstract class CommandRunner {
    protected final KmpCommunicationDevice meter;
    protected final OrderCommand job;
    protected final ProgressTracker progress;
    protected final KmpConnection bridge;

    protected CommandRunner(KmpCommunicationDevice meter, OrderCommand job, ProgressTracker progress, KmpConnection bridge) {
        this.meter = meter;
        this.job = job;
        this.progress = progress;
        this.bridge = bridge;
    }

    /**
     * Returns a new StatusHolder with the job state and either a result or an error code.
     */
    public abstract StatusHolder execute();
}
