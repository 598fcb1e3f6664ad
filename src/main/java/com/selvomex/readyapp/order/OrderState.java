/*
 * Lifecycle of OrderManager's order; NOT_STARTED is the initial value.
 */
package com.selvomex.readyapp.order;

public enum OrderState {
  NOT_STARTED,
  RUNNING,
  PAUSED,
  FINISHED
}
