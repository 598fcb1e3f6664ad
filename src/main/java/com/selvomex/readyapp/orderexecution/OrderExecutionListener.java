package com.selvomex.readyapp.orderexecution;

/**
 * Callbacks for the lifecycle of an order execution and for each of its meters.
 */
public interface OrderExecutionListener {
    /**
     * Callback when OrderExecution started
     */
    void onOrderStarted(OrderExecutionSession session);

    void onMeterReadStarted(String meterId);

    /**
     * Callback when OrderExecution has been completed
     */
    void onOrderCompleted(OrderExecutionSession session);

    void onOrderUpdated(OrderExecutionSession session);

    /**
     * Callback when meter is read
     */
    void onMeterRead(OrderMeter meter);

    void onMeterFailed(OrderMeter meter);

    void onMeterSkipped(String meterId);

    void onProgress(int currentCount, int completed, int all);

    void onOrderFailed(OrderExecutionSession session);

    void onOrderCancelled(OrderExecutionSession session);

    void onOrderFinished(OrderExecutionSession session);
}
