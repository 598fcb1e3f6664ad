/*
 * Holds the current order and its lifecycle state, builds a C2CommandHandler for it, and turns the
 * handler's events into persisted command statuses and UI notifications. An order arrives either
 * through loadOrderAsync, which loads it on an AsyncTask and then calls setOrder and start(false),
 * or through direct calls to setOrder and start. When a meter's run finishes it is classed as
 * done, failed or retryable, and its statuses are saved. Once no meter is pending, the order is
 * finished, and an order created on the app is then deleted or canceled. UI callbacks are posted
 * to the main looper.
 */
package com.selvomex.readyapp.order;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.selvomex.androidutils.reader.ReaderManager;
import com.selvomex.readyapp.App;
import com.selvomex.readyapp.cache.MeterRepository;
import com.selvomex.readyapp.connection.KmpConnection;
import com.selvomex.readyapp.db.PersistenceManager;
import com.selvomex.readyapp.db.model.OrderCommand;
import com.selvomex.readyapp.meter.DeviceRepository;
import com.selvomex.readyapp.c2.CommandListener;
import com.selvomex.readyapp.callbacks.UiCallback;
import com.selvomex.readyapp.commandrunners.CommandRunnerFactory;
import com.selvomex.readyapp.order.status.OrderMeter;
import com.selvomex.readyapp.order.status.StatusHolder;

import app.util.AppLog;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static com.selvomex.readyapp.order.OrderState.FINISHED;
import static com.selvomex.readyapp.order.OrderState.NOT_STARTED;
import static com.selvomex.readyapp.order.OrderState.PAUSED;
import static com.selvomex.readyapp.order.OrderState.RUNNING;

public class OrderManager {

  private LoadOrderTask loadTask;

  /**
   * Starts as NOT_STARTED and is changed by start, pause, resume, reset, finish and the load
   * task's result.
   */
  private OrderState state = NOT_STARTED;
  private C2CommandHandler commandHandler;

  public OrderSnapshot order;

  /**
   * Guarded by this object's monitor, because the executor thread writes it while other threads
   * read it.
   */
  private OrderMeter deviceInFocus;

  ReaderManager readerManager;
  KmpConnection meterReader;
  CommandRunnerFactory dispatcher;

  PersistenceManager database;
  MeterRepository meterRepository;
  DeviceRepository meterInfoUpdater;

  /**
   * Stored by start and passed to the handler again on resume, so resuming an auto-started order
   * reruns from the first meter.
   */
  boolean autoStart = false;

  /**
   * Every iteration over this list happens inside synchronized(listeners), as a synchronized list
   * requires.
   */
  private List<UiCallback> listeners = Collections.synchronizedList(new ArrayList<UiCallback>());

  public OrderManager(Context context) {
    // The context must be the App instance, or the cast throws ClassCastException; inject fills
    // the package-private dependency fields.
    App app = (App) context;
    app.getAppDatabase().inject(this);
  }

  /**
   * These methods are called on the executor thread, not the main thread.
   */
  private CommandListener eventListener = new CommandListener() {
    @Override
    public void onOperationStarted(String content) {
      setDeviceInFocus(content);
      notifyMeterStarted(content);
    }

    @Override
    public void onOperationFinished(final String meterName) {
      clearDeviceInFocus();

      OrderMeter deviceInFocus = getMeter(meterName);

      // Done is checked before failed; failed marks all of the meter's unprocessed commands
      // failed, and any other outcome is reported as retryable.
      if (deviceInFocus.isDone()) {
        notifyMeterDone(meterName);
      } else if (deviceInFocus.isFailed()) {
        deviceInFocus.setFailedOnUnprocessed(database, order.orderCommands);
        notifyMeterFailed(meterName);
      } else {
        notifyMeterRetryable(meterName);
      }

      // Statuses are saved before the pending count is checked, so a finishing order sees every
      // meter already persisted.
      updateCommandStatuses(meterName);
      int pendingCount = getPendingCount();
      if (pendingCount <= 0) {
        notifyOrderFinished();
      }
    }

    @Override
    public void onProgress(boolean indeterminate, int cur, int max, int titleResId, int msgResId) {
      // Only the indeterminate flag and the counts reach the UI; the resource ids are dropped.
      notifyProgress(indeterminate, cur, max);
    }

    @Override
    public void onCommandFinished(String meterName, OrderCommand command, StatusHolder statusHolder) {
      order.applyResult(database, meterName, command, statusHolder);
    }

    @Override
    public void onOperationCanceled(String serialNumber) {
    }

    @Override
    public void onOperationFailed(String serialNumber) {
    }
  };

  private void clearListeners() {
    synchronized (listeners) {
      listeners.clear();
    }
  }

  private void finishOrder() {
    // Orders not created on the app are never deleted or canceled here.
    if (!order.order.createdOnApp) {
      AppLog.logTrace("OrderManager", "Requested to finish order not created by App, aborting.");
      return;
    }
    try {
      int finishedCount = order.getFinishedCount();
      List<OrderMeter> pendingMeters = order.getPendingMeters();

      AppLog.logInfo("OrderManager", "Finishing order created by App; finishedCount=" + finishedCount + " pendingCount=" + pendingMeters.size());

      // A finished count of zero deletes the whole order. Otherwise the listed meters'
      // unprocessed commands are marked canceled and the order is canceled.
      if (finishedCount == 0) {
        AppLog.logInfo("OrderManager", "No meters processed, removing entire order");
        OrderUtils.deleteOrder(database, order.order);

      } else if (pendingMeters.size() > 0) {
        AppLog.logInfo("OrderManager", "Marking pending meters as 'Canceled'");
        for (OrderMeter pendingMeter : pendingMeters) {
          pendingMeter.setCanceledOnUnprocessed(database, order.orderCommands);
          OrderUtils.persistMeterStatuses(database, order, order.getMeter(pendingMeter.serialNumber));
        }
        OrderUtils.cancelOrder(database, order.order);
      }

    } catch (SQLException e) {
      // Database errors are logged only, so the order may be left partly updated.
      AppLog.logError("OrderManager", "Error when finishing order: " + e, e);
    }
  }

  private void notifyOrderFinished() {
    // finish runs first, so the state is FINISHED before any listener is notified.
    finish();
    synchronized (listeners) {
      for (final UiCallback listener : listeners) {
        // Each callback runs later on the main thread, after this method has returned.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
          @Override
          public void run() {
            listener.onOrderFinished();
          }
        });
      }
    }
  }

  private void clearDeviceInFocus() {
    // The serial is read for the log outside the lock; only the write is synchronized.
    AppLog.logInfo("OrderManager", "resetDeviceInFocus - SN: " + (deviceInFocus == null ? "" : deviceInFocus.serialNumber));
    synchronized (this) {
      deviceInFocus = null;
    }
  }

  private void startCommandHandler() {
    AppLog.logInfo("OrderManager","startC2CommandHandler");

    if (commandHandler != null) {
      // The listener is attached before start, so the first run's events are not missed.
      commandHandler.setOrderListener(eventListener);
      commandHandler.start(autoStart);
    }
    else {
      AppLog.logVerbose("OrderManager","startC2CommandHandler failed because mC2CommandHandler was null");
    }
  }

  private void stopCommandHandler() {
    AppLog.logInfo("OrderManager","stopC2CommandHandler: " + commandHandler);
    if (commandHandler != null) {
      // stop may wait about three seconds for the executor; events it sends during that wait still
      // arrive, and events after removeOrderListener are dropped.
      commandHandler.stop();
      commandHandler.removeOrderListener(eventListener);
    }
  }

  public List<OrderMeter> getPendingMeters() {
    // Unlike the count getters, this needs a loaded order and throws NullPointerException without
    // one.
    return order.getPendingMeters();
  }

  public int getActiveCount() {
    // Each count getter returns 0 when no order is loaded.
    return order != null ? order.countActive() : 0;
  }

  public OrderState getState() {
    return state;
  }

  public int getSuccessCount() {
    return order != null ? order.countDone() : 0;
  }

  public int getFailedCount() {
    return order != null ? order.countFailed() : 0;
  }

  public boolean isFinished() {
    return state == FINISHED;
  }

  public boolean isNotStarted() {
    return state == NOT_STARTED;
  }

  public boolean isPaused() {
    return state == PAUSED;
  }

  public boolean isRunning() {
    return state == RUNNING;
  }

  public void pause() {
    AppLog.logInfo("OrderManager", "Order paused");
    // The handler and order are kept, so resume can restart the same handler.
    state = PAUSED;
    clearDeviceInFocus();
    stopCommandHandler();
  }

  public void cancelCurrentCommand() {
    synchronized (listeners) {
      if (commandHandler != null) {
        commandHandler.cancelCurrentCommand();
      }
    }
  }

  public void reset() {
    AppLog.logInfo("OrderManager", "Order reset");
    // Listeners are cleared first so that stopping the handler notifies no UI.
    clearListeners();
    stopCommandHandler();
    clearDeviceInFocus();
    state = NOT_STARTED;
    // With order and handler null, a later start marks the order FINISHED at once.
    order = null;
    commandHandler = null;
  }

  public void resume() {
    AppLog.logInfo("OrderManager", "Order resumed");
    state = RUNNING;
    startCommandHandler();
  }

  /**
   * Resets statuses, attempts and error on every failed meter so they are processed again, and
   * persists the statuses.
   */
  public void processAllMeters() {
    List<OrderMeter> failedMeters = getFailedMeters();
    for (OrderMeter failedMeter : failedMeters) {
      processMeter(failedMeter);
    }
  }

  private void updateCommandStatuses(String meterName) {
    try {
      // A SQLException is logged and not rethrown, so callers continue.
      OrderUtils.persistMeterStatuses(database, order, order.getMeter(meterName));
    } catch (SQLException e) {
      AppLog.logError("OrderManager", "Could not update order command statuses for meter: " + meterName, e);
    }
  }

  private void setDeviceInFocus(String meterName) {
    AppLog.logInfo("OrderManager", "setDeviceInFocus - SN: " + meterName);
    synchronized (this) {
      // Written under the same monitor that getDeviceInFocus reads under.
      deviceInFocus = order.getMeter(meterName);
    }
  }

  public int getFailedMeterCount() {
    // Returns the same value as getFailedCount.
    return order != null ? order.countFailed() : 0;
  }

  public int getTotalCount() {
    return order != null ? order.getMeterCount() : 0;
  }

  public List<OrderMeter> getFailedMeters() {
    return order.getFailedMeters();
  }

  public int getFinishedCount() {
    return order != null ? order.getFinishedCount() : 0;
  }

  public int getPendingCount() {
    return order != null ? order.countPending() : 0;
  }

  private void notifyMeterFailed(final String name) {
    synchronized (listeners) {
      for (final UiCallback listener : listeners) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
          @Override
          public void run() {
            listener.onMeterFailed(name);
          }
        });
      }
    }
  }

  private void notifyMeterRetryable(final String name) {
    synchronized (listeners) {
      for (final UiCallback listener : listeners) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
          @Override
          public void run() {
            listener.onMeterRetryable(name);
          }
        });
      }
    }
  }

  private void notifyMeterStarted(final String name) {
    synchronized (listeners) {
      for (final UiCallback listener : listeners) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
          @Override
          public void run() {
            listener.onMeterStarted(name);
          }
        });
      }
    }
  }

  private void notifyMeterDone(final String name) {
    synchronized (listeners) {
      for (final UiCallback listener : listeners) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
          @Override
          public void run() {
            listener.onMeterDone(name);
          }
        });
      }
    }
  }

  public void loadOrder(OrderSnapshot order) {
    // Replaces any old handler and starts it in listening mode; when called from LoadOrderTask
    // this runs on the background thread.
    setOrder(order);
    start(false);
  }

  public void removeListener(UiCallback listener) {
    synchronized (listeners) {
      // The list is never reassigned in this class, so this check never returns early.
      if (listeners == null) return;

      if (listeners.contains(listener)) {
        listeners.remove(listener);
      }
    }
  }

  public void loadOrderAsync(int orderId) {
    // A call made while the previous load is running is ignored, and its orderId is not queued.
    if (loadTask != null && loadTask.getStatus() == AsyncTask.Status.RUNNING) {
      return;
    }
    loadTask = new LoadOrderTask(orderId);
    loadTask.execute();
  }

  public void setOrder(OrderSnapshot order) {
    // The new order is stored before the old handler is stopped; the new handler is created but
    // not started.
    this.order = order;
    if (commandHandler != null) {
      AppLog.logInfo("OrderManager","C2CommandHandler existed. Stopping old.");
      stopCommandHandler();
    }
    commandHandler = new C2CommandHandler(readerManager, meterInfoUpdater, meterReader, dispatcher, this.order);
  }

  public void startMeter(String name) {
    // Only resets and persists the meter; no run is launched here.
    OrderMeter currentMeter = order.getMeter(name);
    processMeter(currentMeter);
  }

  public OrderMeter getDeviceInFocus() {
    synchronized (this) {
      return deviceInFocus;
    }
  }

  private class LoadOrderTask extends AsyncTask<Void, Void, Boolean> {

    int orderId;

    LoadOrderTask(int orderId) {
      this.orderId = orderId;
    }

    @Override
    protected void onPreExecute() {

    }

    @Override
    protected Boolean doInBackground(Void... args) {
      try {
        // Any exception, including a failed load or a null result, makes the task report false.
        OrderSnapshot order = OrderUtils.loadOrder(database, meterRepository, this.orderId);
        loadOrder(order);
        AppLog.logInfo("OrderManager","Order loaded: " + order.order.name + ", meters size: " + order.meters.size());
        return true;
      } catch (Exception e) {
        AppLog.logError("OrderManager","Error when loading order", e);
        return false;
      }
    }

    @Override
    protected void onPostExecute(Boolean success) {
      // Runs on the main thread after loadOrder already set RUNNING, and overrides that value with
      // the load result.
      state = success ? RUNNING : NOT_STARTED;
      notifyLoaded(success);
    }

    @Override
    protected void onCancelled() {

    }
  }

  private void notifyLoaded(final boolean success) {
    synchronized (listeners) {
      for (final UiCallback listener : listeners) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
          @Override
          public void run() {
            listener.onOrderLoaded(success);
          }
        });
      }
    }
  }

  public void start(boolean autoStart) {
    AppLog.logInfo("OrderManager", "Order started");
    // Without setOrder the order is treated as finished, and listeners get onOrderFinished instead
    // of an error.
    if (commandHandler == null || order == null) {
      AppLog.logInfo("OrderManager", "Trying to start order without calling setOrder first");
      state = FINISHED;
      notifyOrderFinished();
      return;
    }
    this.autoStart = autoStart;
    state = RUNNING;
    startCommandHandler();
  }

  public void finish() {
    AppLog.logInfo("OrderManager", "Order finished");
    // NOT_STARTED is kept, so finishing an order that never started does not make it look
    // finished.
    if (state != NOT_STARTED) {
      state = FINISHED;
    }
    if (order != null && order.order != null && order.order.createdOnApp) {
      finishOrder();
    }
  }

  public void addListener(UiCallback listener) {
    synchronized (listeners) {
      if (listeners == null) return;

      // A listener that is already present is not added twice, so each callback fires once per
      // listener.
      if (!listeners.contains(listener)) {
        listeners.add(listener);
      }
    }
  }

  public OrderMeter getMeter(String deviceName) {
    return order.getMeter(deviceName);
  }

  private void processMeter(OrderMeter meter) {
    // A null meter is skipped; otherwise statuses, attempts and error are cleared before the
    // statuses are saved.
    if (meter != null) {
      meter.resetCommandStatuses();
      meter.resetAttempts();
      meter.clearError();
      updateCommandStatuses(meter.serialNumber);
    }
  }

  private void notifyProgress(final boolean indeterminate, final int cur, final int max) {
    synchronized (listeners) {
      for (final UiCallback listener : listeners) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
          @Override
          public void run() {
            listener.onProgress(indeterminate, cur, max);
          }
        });
      }
    }
  }

}
