/*
 * Implements Runnable to run a list of order commands against one meter. run first opens a
 * connection if the device is not available. For each command it then asks the runner factory for
 * a runner, executes it, passes the resulting status to the external listener and advances a
 * shared ProgressTracker. Cancellation arrives through the token (via cancel) or through thread
 * interruption and is polled between steps, ending the run with onOperationCanceled; any other
 * exception ends it with onOperationFailed.
 */
package com.selvomex.readyapp.c2;

import com.selvomex.readyapp.R;
import com.selvomex.readyapp.connection.CancellationToken;
import com.selvomex.readyapp.connection.KmpCommunicationDevice;
import com.selvomex.readyapp.connection.KmpConnection;
import com.selvomex.readyapp.db.model.OrderCommand;
import com.selvomex.readyapp.commandrunners.CommandRunnerFactory;
import com.selvomex.readyapp.order.status.ProgressTracker;
import com.selvomex.readyapp.order.status.StatusHolder;
import app.module.ModuleTypeResponse;
import app.util.AppLog;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CancellationException;

class CommandExecutor implements Runnable {
    private final ModuleTypeResponse order;
    private final CommandListener connectionListener;
    /**
     * Cancellation token used by both cancel and checkInterrupted; cancelling it stops run at its
     * next check.
     */
    private CancellationToken connection;
    private final KmpConnection connectionManager;
    private final KmpCommunicationDevice meter;
    private final List<OrderCommand> commands;
    private final CommandRunnerFactory orderExecutor;

    // Forwards progress updates to the connection listener
    private CommandListener commandListener = new CommandListener() {
        @Override
        public void onProgress(boolean indeterminate, int cur, int max, int titleResId, int msgResId) {
            // The external listener may be null here; progress is then only logged.
            if (CommandExecutor.this.connectionListener != null) {
                CommandExecutor.this.connectionListener.onProgress(indeterminate, cur, max, titleResId, msgResId);
            } else {
                AppLog.logVerbose("CommandExecutor", "No IC2ConnectionCommandListener");
            }
        }

        @Override
        public void onOperationFailed(String message) {
        }

        @Override
        public void onCommandFinished(String serialNumber, OrderCommand command, StatusHolder statusHolder) {

        }

        @Override
        public void onOperationStarted(String message) {
        }

        @Override
        public void onOperationCanceled(String serialNumber) {
        }

        @Override
        public void onOperationFinished(String serialNumber) {
        }
    };

    CommandExecutor(KmpCommunicationDevice ami, List<OrderCommand> commands, ModuleTypeResponse order, CommandListener connectionListener, CommandRunnerFactory orderExecutor, CancellationToken connection, KmpConnection connectionManager) {
        this.meter = ami;
        this.commands = commands;
        this.order = order;
        this.connectionListener = connectionListener;
        this.orderExecutor = orderExecutor;
        this.connection = connection;
        this.connectionManager = connectionManager;
    }

    /**
     * Opens a connection only when the manager reports the meter unavailable, and shows an
     * indeterminate progress message first.
     */
    private void connectIfNeeded() {
        if (!this.connectionManager.isDeviceAvailable(this.meter)) {
            this.connectionListener.onProgress(true, 0, 0, R.string.establishing_connection, R.string.connecting_to_device);
            AppLog.logInfo("CommandExecutor", "Not connected to meter, initiating connection");
            this.connectionManager.openRequestFor(300, this.meter);
        } else {
            AppLog.logInfo("CommandExecutor", "Already connected to meter, not initiating connection");
        }

    }

    /**
     * Thread.interrupted also clears the interrupt flag, so an interruption is reported once; the
     * token is checked only when the thread was not interrupted.
     */
    private void checkInterrupted() throws InterruptedException {
        if (Thread.interrupted()) {
            throw new InterruptedException();
        } else {
            this.connection.throwIfCancelled();
        }
    }

    @Override
    public void run() {
        try {
            this.connectIfNeeded();
            // The tracker reports through the inner listener, so only its progress updates reach
            // the external listener; the inner listener's other callbacks are empty and drop
            // anything the tracker sends there.
            ProgressTracker tracker = new ProgressTracker(this.commandListener);
            // One tracker step per command. An empty list still calls onStarted and onFinished
            // but reports no results.
            tracker.start(this.commands.size());
            tracker.setIndeterminate(false);
            this.connectionListener.onOperationStarted(this.meter.serialNumber);
            Iterator iterator = this.commands.iterator();

            while (iterator.hasNext()) {
                OrderCommand command = (OrderCommand) iterator.next();
                // Checked before each runner is created, so a cancel between commands starts no
                // further command.
                this.checkInterrupted();
                AppLog.logInfo("CommandExecutor", "Running command: " + command.optionTopic + " - SN: " + this.meter.serialNumber);
                StatusHolder result = this.orderExecutor.createRunner(this.meter, this.order, command, tracker).execute();
                // Checked again after execute so that a result produced after cancellation is not
                // reported as finished.
                this.checkInterrupted();
                this.connectionListener.onCommandFinished(this.meter.serialNumber, command, result);
                tracker.nextStep();
                // Final check after advancing the tracker: a cancel while the last command is
                // being reported still yields onOperationCanceled rather than onOperationFinished.
                this.checkInterrupted();
            }
            this.connectionListener.onOperationFinished(this.meter.serialNumber);
        } catch (CancellationException | InterruptedException cancelled) {
            AppLog.logErrorWithThrowable("CommandExecutor", "Run was canceled. SN: " + this.meter.serialNumber, cancelled);
            this.connectionListener.onOperationCanceled(this.meter.serialNumber);
        } catch (Exception exception) {
            AppLog.logError("CommandExecutor", "Exception while executing commands: SN: " + this.meter.serialNumber, exception);
            this.connectionListener.onOperationFailed(this.meter.serialNumber);
        }

    }

    public void cancel() {
        this.connection.cancel();
    }
}
