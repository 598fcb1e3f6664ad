/*
 * A stateless helper whose one static method stores the passed manager in the field as given, so a
 * null argument is stored as null.
 */
package com.selvomex.readyapp.ui.synchronization;

import com.selvomex.readyapp.orderexecution.OrderExecutionManager;

/**
 * Assigns the OrderExecutionManager to the activity's orderExecutionManager field.
 */
public final class TransferDataActivityInjector
{
  public static void injectOrderExecutionManager(TransferDataActivity paramTransferDataActivity, OrderExecutionManager paramOrderExecutionManager)
  {
    paramTransferDataActivity.orderExecutionManager = paramOrderExecutionManager;
  }
}
