package com.selvomex.readyapp.ui.synchronization;

import com.selvomex.readyapp.orderexecution.OrderExecutionManager;

/**
 * Assigns the OrderExecutionManager to the activity's component field.
 */
public final class TransferDataActivityInjector
{
  public static void injectState(TransferDataActivity paramTransferDataActivity, OrderExecutionManager paramOrderExecutionManager)
  {
    paramTransferDataActivity.component = paramOrderExecutionManager;
  }
}
