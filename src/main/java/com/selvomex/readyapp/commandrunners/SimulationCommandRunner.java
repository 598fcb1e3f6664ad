/*
 * Fakes a command run without talking to the meter: execute first waits about three seconds while
 * stepping progress, then returns a random outcome. The result is DONE with an empty status or
 * FAILED with ErrorCode.UNKNOWN.
 */
package com.selvomex.readyapp.commandrunners;

import android.os.Build;

import com.selvomex.readyapp.connection.KmpCommunicationDevice;
import com.selvomex.readyapp.connection.KmpConnection;
import com.selvomex.readyapp.db.model.OrderCommand;
import com.selvomex.readyapp.order.status.EmptyStatus;
import com.selvomex.readyapp.order.status.ErrorCode;
import com.selvomex.readyapp.order.status.JobState;
import com.selvomex.readyapp.order.status.ProgressTracker;
import com.selvomex.readyapp.order.status.StatusHolder;
import app.util.AppLog;

import java.util.concurrent.ThreadLocalRandom;

public class SimulationCommandRunner extends CommandRunner {
    private static String tag = "SimulationCommandRunner";

    public SimulationCommandRunner(KmpCommunicationDevice meter, OrderCommand job, ProgressTracker progress, KmpConnection bridge) {
        super(meter, job, progress, bridge);
    }

    private StatusHolder buildResult() {
        StatusHolder status = new StatusHolder();
        // On the ThreadLocalRandom path the draw is 0..4, so 4 of 5 draws succeed and only 0
        // fails.
        if (randomInt(0, 5) > 0) {
            AppLog.logInfo(tag, "SimulationCommandRunner end success - SN: " + meter.serialNumber);
            EmptyStatus result = new EmptyStatus();
            randomInt(0, 14);
            status.setStateWithResult(JobState.DONE, result);
        } else {
            AppLog.logInfo(tag, "SimulationCommandRunner end failed - SN: " + meter.serialNumber);
            status.setStateWithError(JobState.FAILED, ErrorCode.UNKNOWN);
        }

        return status;
    }

    private void waitSimulatedDelay() {
        // Twelve steps of 250 ms give three seconds; progress goes from 1/12 up to 12/12, and an
        // interrupt stops the loop early with progress left where it was.
        int step = 0, steps = 12;
        while (step < steps) {
            try {
                Thread.sleep(250);
                progress.setStepProgress(++step, steps);
            } catch (InterruptedException e) {
                break;
            }
        }
    }

    @Override
    public StatusHolder execute() {
        waitSimulatedDelay();
        return buildResult();
    }

    /**
     * Returns a value from min up to but not including max; on API 21 and later through
     * ThreadLocalRandom, earlier through Math.random, which gives the same range when min is 0.
     */
    private int randomInt(int min, int max) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            return ThreadLocalRandom.current().nextInt(min, max);
        } else {
            return min + (int) (Math.random() * max);
        }
    }
}
