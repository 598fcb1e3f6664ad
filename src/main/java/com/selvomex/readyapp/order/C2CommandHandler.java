/*
 * Runs an order's command list against one meter at a time on a background thread. In listening
 * mode, start registers a reader callback and starts M-Bus data; each received frame is parsed
 * while at least one meter is pending and no executor thread is alive, and a no-reply Type A
 * telegram from a pending meter launches a CommandExecutor for that meter. With startOrder true,
 * it skips listening and launches directly on the order's first meter. The executor opens a
 * session, runs each command through the runner factory, reports to the CommandListener and marks
 * the meter on failure. stop detaches the callback, then cancels, interrupts and briefly waits for
 * the executor before stopping M-Bus data.
 */
package com.selvomex.readyapp.order;

import com.selvomex.androidutils.reader.ReaderDevice;
import com.selvomex.androidutils.reader.ReaderDeviceCallback;
import com.selvomex.androidutils.reader.ReaderDeviceCallbackAdapter;
import com.selvomex.androidutils.reader.ReaderManager;
import com.selvomex.readyapp.AppConfig;
import com.selvomex.readyapp.connection.CancellationToken;
import com.selvomex.readyapp.connection.KmpCommunicationDevice;
import com.selvomex.readyapp.connection.KmpConnection;
import com.selvomex.readyapp.db.model.OrderCommand;
import com.selvomex.readyapp.error.WrappedException;
import com.selvomex.readyapp.meter.DeviceRepository;
import com.selvomex.readyapp.meter.DiscoveredDevice;
import com.selvomex.readyapp.c2.CommandListener;
import com.selvomex.readyapp.commandrunners.CommandRunnerFactory;
import com.selvomex.readyapp.order.status.JobState;
import com.selvomex.readyapp.order.status.OrderMeter;
import com.selvomex.readyapp.order.status.ProgressTracker;
import com.selvomex.readyapp.order.status.StatusHolder;
import com.selvomex.readyapp.order.status.ErrorCode;

import app.util.AppLog;
import mbus.usb.PacketAssembler;
import app.module.ModuleTypeResponse;
import app.meter.reader.model.DeviceAddress;
import app.meter.reader.model.MeterReading;
import app.errors.DeviceTimeoutException;
import reader.protocol.command.FrameInfoResponse;
import telegram.TelegramSnapshot;
import app.telegram.decode.TypeATelegram;
import app.telegram.decode.WMBusFrame;

import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class C2CommandHandler {

  /**
   * Supplies frame callbacks and starts or stops the M-Bus data stream.
   */
  private final ReaderManager readerManager;
  /**
   * Opens the meter session for each run and is reset when every handled run ends.
   */
  private final KmpConnection meterReader;
  private final CommandRunnerFactory dispatcher;
  /**
   * Shared with OrderManager: pending meter names are read on each frame, and the executor updates
   * meter status on it.
   */
  private final OrderSnapshot order;
  private final DeviceRepository meterInfoUpdater;
  /**
   * The current run and its thread, replaced on each launch; a frame only launches a new run when
   * this thread is null or no longer alive.
   */
  private CommandExecutor executor;
  private Thread executorThread;
  /**
   * Receives executor events on the executor thread; may be null, in which case events are only
   * logged.
   */
  private CommandListener orderListener;

  /**
   * Only stores collaborators; nothing runs until start is called.
   */
  C2CommandHandler(ReaderManager readerManager, DeviceRepository meterInfoUpdater, KmpConnection meterReader, CommandRunnerFactory dispatcher, OrderSnapshot order) {
    this.readerManager = readerManager;
    this.meterReader = meterReader;
    this.dispatcher = dispatcher;
    this.order = order;
    this.meterInfoUpdater = meterInfoUpdater;
  }

  /**
   * Starts executing the order commands on the first meter of the order.
   */
  private void startFirstOrder() {
    //get the first meter
    OrderMeter firstOrder = order.meters.values().iterator().next();
    AppLog.logInfo("C2CommandHandler","Start executing commands - SN: " + firstOrder.serialNumber);
    // Built from serial number and key only, so response stays null and run opens the session
    // itself instead of answering a received telegram.
    executor = new CommandExecutor(firstOrder.serialNumber, firstOrder.encryptionKey, order.orderCommands, false);
    // Throws NoSuchElementException earlier, at iterator().next(), if the order has no meters.
    executorThread = new Thread(executor);
    executorThread.start();
  }

  private void terminateExecutor() {
    // Give the executor a chance to notice that we want to stop using a cancellation token
    if (executor != null) {
      // Cancelling the token first makes the executor's next checkInterrupted throw even if the
      // interrupt flag gets cleared elsewhere.
      executor.wakeUp();
    }

    if (executorThread != null && executorThread.isAlive()) {
      AppLog.logInfo("C2CommandHandler", "Attempting to terminate mCommandExecutorThread");

      // The latch lets the caller cap its own wait separately from the helper's join, so the
      // caller blocks for roughly three seconds at most.
      CountDownLatch waitHandle = new CountDownLatch(1);

      Thread tryJoiningExecThread = new Thread() {
        @Override
        public void run() {
          // Checked again because the executor may have ended after the outer check.
          if (executorThread != null && executorThread.isAlive()) {
            AppLog.logInfo("C2CommandHandler", "Interrupting mCommandExecutorThread");
            executorThread.interrupt();
            try {
              executorThread.join(3000); // Cap how long we want to wait for the exec thread to die
              AppLog.logInfo("C2CommandHandler", "mCommandExecutorThread terminated");
            } catch (InterruptedException e) {
              // We're waiting for thread termination and risking being interrupted ourselves
              // But we've done what we can, so just continue to get out of this thread
            }
          }
          // Reached on every path of the helper, including when the executor already died, so the
          // caller's await can return early.
          waitHandle.countDown();
        }
      };
      tryJoiningExecThread.start();

      try {
        // Returns on countDown or after three seconds, whichever comes first; the executor may
        // still be running afterwards.
        waitHandle.await(3, TimeUnit.SECONDS);
      } catch (InterruptedException e) {
        // We're waiting for thread termination and risking being interrupted ourselves
        // But we've done what we can, so just continue to get out of this thread
      }
      AppLog.logInfo("C2CommandHandler", "Terminated mCommandExecutorThread");
    }
  }

  /**
   * Detaches the frame listener before stopping the executor and M-Bus data.
   */
  public void stop() {
    AppLog.logDebug("C2CommandHandler","Stopping");
    readerManager.removeConnectionListener(readerListener);
    // The listener is removed before this point so that no new frame can launch another executor
    // while this one is being stopped.
    terminateExecutor();
    readerManager.stopMbusData();
  }

  /**
   * true runs only the first meter and never registers the frame listener or starts M-Bus data;
   * false waits for frames and launches one run per matching frame.
   */
  public void start(boolean startOrder) {
    if (startOrder) {
      startFirstOrder();
    } else {
      readerManager.addConnectionListener(readerListener);
      readerManager.startMbusData();
    }
    AppLog.logInfo("C2CommandHandler","Starting order: " + order);
  }

  public void removeOrderListener(CommandListener listener) {
    // Clears the listener only if it is the same one, so a listener set after it is kept.
    if (orderListener != null && orderListener.equals(listener)) {
      orderListener = null;
    }
  }

  /**
   * Called from the executor thread at the start of a run.
   */
  private void onOperationStarted(String serialNumber) {
    AppLog.logDebug("C2CommandHandler", "onOperationStarted - SN: " + serialNumber);
    if (orderListener != null) {
      orderListener.onOperationStarted(serialNumber);
    }
  }

  public void setOrderListener(CommandListener listener) {
    orderListener = listener;
  }

  /**
   * Has an effect only once an executor exists and its run has created the ProgressTracker.
   */
  void cancelCurrentCommand() {
    if (executor != null) {
      executor.cancelSession();
    }
  }

  private void onOperationFinished(String serialNumber) {
    AppLog.logDebug("C2CommandHandler", "onOperationFinished - SN: " + serialNumber);
    if (orderListener != null) {
      orderListener.onOperationFinished(serialNumber);
    }
  }

  /**
   * Called on the executor thread after each command, before the progress step advances.
   */
  private void onCommandFinished(String serialNumber, OrderCommand command, StatusHolder status) {
    AppLog.logDebug("C2CommandHandler", "onCommandFinished, Command topic: " + command.optionTopic + ", Status code: " + status.state + " - SN: " + serialNumber);
    if (orderListener != null) {
      orderListener.onCommandFinished(serialNumber, command, status);
    }
  }

  private final ReaderDeviceCallback readerListener = new ReaderDeviceCallbackAdapter() {

    // Holds partial frame data between callbacks so PacketAssembler can join packets; it lives as
    // long as this handler.
    private final Queue<FrameInfoResponse> frameBuffer = new LinkedList<>();

    @Override
    public void onDeviceFailed(ReaderDevice device) {
      super.onDeviceFailed(device);
    }

    @Override
    public void onDeviceRetrying(ReaderDevice device) {
      super.onDeviceRetrying(device);
    }

    // A null telegram throws IllegalArgumentException before any state is read.
    @Override
    public void onFrameSent(ReaderDevice readerDevice, byte[] fullResponse, TelegramSnapshot kmRfResponse) {
      /*
       * Whenever the listener detects a response, it translates it to an M-Bus frame.
       * This is how we know which meter produced the response.
       */
      if (kmRfResponse == null) {
        throw new IllegalArgumentException("Missing kmRfResponse");
      }


      // Pending names are copied once per frame, and the same list is used for matching and for
      // the simulated meter choice.
      final List<String> pendingCopy = order.getPendingMeterNames();


      if (pendingCopy.size() > 0) {
        // Frames that arrive during a run are ignored entirely; they are not parsed, so they never
        // reach frameBuffer.
        if (executorThread == null || !executorThread.isAlive()) {

          boolean isSimulationCommand = false;

          // In debug builds, one command of type "SimulateCommand" makes the whole order
          // simulated; release builds never simulate.
          if (AppConfig.isDebugBuild) {
            for (OrderCommand command : order.orderCommands) {
              isSimulationCommand = isSimulationCommand || "SimulateCommand".equals(command.type);
            }
          }

          if (!isSimulationCommand) {
            DiscoveredDevice device;
            if ((device = parseMbusResponse(kmRfResponse, pendingCopy)) != null) {

              // The address is rebuilt from the parsed frame, and its label is used to find the
              // OrderMeter and its key.
              final DeviceAddress deviceAddress = new MeterReading(device.frame);
              final OrderMeter currentOrder = order.getMeter(deviceAddress.label);

              AppLog.logInfo("C2CommandHandler", "Start executing commands - SN: " + deviceAddress.label);
              // The received telegram is passed along so run opens the session with sendRequest on
              // that response.
              executor = new CommandExecutor(deviceAddress, kmRfResponse, currentOrder.encryptionKey, order.orderCommands, false);
              executorThread = new Thread(executor);
              executorThread.start();

            }
          } else {
            // The simulated address carries only a label: the first pending name, such as "A1" for
            // pending list ["A1", "B2"].
            DeviceAddress deviceAddress = new MeterReading() {
              {
                this.label = pendingCopy.get(0);
              }
            };
            final OrderMeter currentOrder = order.getMeter(deviceAddress.label);
            // Simulation true makes run skip opening any session, so runners receive a null open
            // response.
            executor = new CommandExecutor(deviceAddress, currentOrder.encryptionKey, order.orderCommands, true);
            executorThread = new Thread(executor);
            executorThread.start();
          }
        }
      }
    }

    // Returns a device only if the snapshot is a FrameInfoResponse, it assembles into a
    // TypeATelegram, that telegram is a no-reply frame, and its serial is in the pending list;
    // every other case returns null.
    private DiscoveredDevice parseMbusResponse(TelegramSnapshot telegramSnapshot, List<String> pendingCopy) {
      if (!(telegramSnapshot instanceof FrameInfoResponse))
        return null;

      DiscoveredDevice device = null;

      // The response's checksum byte is what gets passed to DiscoveredDevice as rssi.
      byte rssi = ((FrameInfoResponse) telegramSnapshot).checksum;
      try {
        WMBusFrame mbusFrame = PacketAssembler.parsePacket(telegramSnapshot, frameBuffer);
        if (mbusFrame instanceof TypeATelegram) {
          TypeATelegram ta = (TypeATelegram) mbusFrame;
          if (!ta.isNoReplyFrame()) {
            return null;
          }
        } else {
          return null;
        }

        if (mbusFrame != null) {
          device = new DiscoveredDevice(mbusFrame, rssi);
          if (pendingCopy.contains(device.serialNumber)) {
            return device;
          }
        }
      } catch (DeviceTimeoutException invalidCCHex) {
        // A DeviceTimeoutException is logged as a CRC warning; any other exception is logged as a
        // parse error, and both return null.
        AppLog.logWarn("C2CommandHandler", "Invalid MBus CRC: " + invalidCCHex.getMessage());
      } catch (Exception e) {
        AppLog.logError("C2CommandHandler", "Failed to parse response", e);
      }
      return null;
    }
  };


  /**
   * Runs one meter's session: connect, run the commands in order, then update meter information.
   * The three constructors differ only in how the device context is made and whether a received
   * telegram is kept.
   */
  private class CommandExecutor implements Runnable {

    KmpCommunicationDevice meterContext;
    /**
     * Non-null only with the third constructor; it decides whether run answers a telegram or opens
     * a session itself.
     */
    TelegramSnapshot response;
    List<OrderCommand> commands;
    /**
     * Created inside run, so cancelSession before run starts does nothing.
     */
    ProgressTracker commandSession;
    /**
     * One token per executor; wakeUp cancels it and checkInterrupted turns that into an exception.
     */
    CancellationToken pauseLock;
    private final boolean simulated;

    CommandExecutor(String serialNumber, String encryptionKey, List<OrderCommand> waitingCommands, boolean isSimulation) {
      KmpCommunicationDevice deviceCtx = KmpCommunicationDevice.create(serialNumber, encryptionKey);
      this.meterContext = deviceCtx;
      this.commands = waitingCommands;
      this.pauseLock = new CancellationToken();
      this.simulated = isSimulation;
    }

    CommandExecutor(DeviceAddress deviceAddr, String encryptionKey, List<OrderCommand> waitingCommands, boolean isSimulation) {
      KmpCommunicationDevice deviceCtx = KmpCommunicationDevice.createForDevice(deviceAddr, encryptionKey);
      this.meterContext = deviceCtx;
      this.commands = waitingCommands;
      this.pauseLock = new CancellationToken();
      this.simulated = isSimulation;
    }

    CommandExecutor(DeviceAddress deviceAddr, TelegramSnapshot response, String encryptionKey, List<OrderCommand> waitingCommands, boolean isSimulation) {
      KmpCommunicationDevice deviceCtx = KmpCommunicationDevice.createForDevice(deviceAddr, encryptionKey);
      this.meterContext = deviceCtx;
      this.response = response;
      this.commands = waitingCommands;
      this.pauseLock = new CancellationToken();
      this.simulated = isSimulation;
    }

    /**
     * Thread.interrupted clears the flag, so the thrown InterruptedException is the only remaining
     * sign of the interrupt; the token is checked only when no interrupt is pending.
     */
    private void checkInterrupted() throws InterruptedException {
      if (Thread.interrupted()) {
        throw new InterruptedException();
      } else {
        pauseLock.throwIfCancelled();
      }
    }

    public void wakeUp() {
      pauseLock.cancel();
    }

    void cancelSession() {
      if (commandSession != null) commandSession.refresh();
    }


    @Override
    public void run() {
      ModuleTypeResponse openResponse = null;
      boolean connectionEstablished = false;

      try {
        commandSession = new ProgressTracker(orderListener);
        // The step count is the number of commands; progress stays indeterminate until the
        // connection step is over.
        commandSession.start(commands.size());

        commandSession.setIndeterminate(true);
        onOperationStarted(meterContext.serialNumber);

        if (!simulated) {
          if (response != null) {
            // Opens the session by answering the telegram that triggered this run.
            openResponse = meterReader.sendRequest(response, meterContext);    // Open connection with the received response
          } else {
            // Without a telegram, opening by serial or by meter model is chosen by whether the
            // context resolved a meter device.
            if (meterContext.meterDevice == null) {
              //call with SN
              openResponse = meterReader.openSessionFor(300, meterContext);
            } else {
              //call with meter model
              openResponse = meterReader.openRequestFor(300, meterContext);
            }
          }
        }

        checkInterrupted();
        // Set only after the connect step passes the check; the catch block uses it to decide
        // between marking the meter exhausted and counting a failed connection attempt.
        connectionEstablished = true;
        // Execute each command
        commandSession.setIndeterminate(false);
        for (OrderCommand cmd : commands) {
          checkInterrupted();

          AppLog.logInfo("C2CommandHandler", "Running command: " + cmd.optionTopic + " - SN: " + meterContext.serialNumber);

          // Each runner executes synchronously on this thread, so commands never overlap.
          StatusHolder status = dispatcher.createRunner(meterContext, openResponse, cmd, commandSession).execute();
          checkInterrupted();

          //command finished please save the status to database.
          onCommandFinished(meterContext.serialNumber, cmd, status);

          // Advances progress even for a failing command, before the early break.
          commandSession.nextStep();
          checkInterrupted();

          // Early break on fail/timeout status
          if (status.state.equals(JobState.FAILED) || status.state.equals(JobState.TIMEOUT)) {
            OrderMeter failedMeter = order.getMeter(meterContext.serialNumber);
            failedMeter.markExhausted();
            break;
          }
        }
        checkInterrupted();

        try {
          AppLog.logInfo("C2CommandHandler", "Updating meter information - SN: " + meterContext.serialNumber);
          // Failures here are swallowed so they cannot change a meter's outcome after its commands
          // ran.
          meterInfoUpdater.updateMeterInformation(meterContext.serialNumber);
        } catch (Exception e) {
          // Errors while updating meter information are ignored
        }

      } catch (CancellationException | InterruptedException | WrappedException e) {
        // Cancelled through pauseLock, interrupted thread or wrapped error

        AppLog.logErrorWithThrowable("C2CommandHandler", "Exception while executing commands: " + "SN: " + meterContext.serialNumber + " connectionEstablished=" + connectionEstablished, e);

        // After a connection, any cancellation or error exhausts the meter; before it, the error
        // is recorded as COULD_NOT_CONNECT and the attempt count goes up.
        if (connectionEstablished) {
          OrderMeter failedMeter = order.getMeter(meterContext.serialNumber);
          failedMeter.markExhausted();
        } else {
          OrderMeter failedMeter = order.getMeter(meterContext.serialNumber);
          failedMeter.incrementAttempts();
          failedMeter.setError(ErrorCode.COULD_NOT_CONNECT);
        }

      } finally {
        // Reset runs on every exit, including exceptions that are not caught above.
        meterReader.reset();
      }

      // Reached after success or a handled exception; any other exception leaves run after reset
      // and skips this call.
      onOperationFinished(meterContext.serialNumber);
    }
  }

}
