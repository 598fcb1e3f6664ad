package com.selvomex.readyapp.orderexecution;

/**
 * Callbacks for the lifecycle of an order execution and for each of its meters.
 */
public interface OrderExecutionListener {
    /**
     * Callback when OrderExecution started
     */
    void onOrderExecutionStarted(OrderExecutionSession session);

    void onMeterReadStarted(String meterId);

    /**
     * Callback when OrderExecution has been completed
     */
    void onOrderExecutionCompleted(OrderExecutionSession session);

    void onOrderExecutionUpdated(OrderExecutionSession session);

    /**
     * Callback when meter is read
     */
    void onMeterRead(OrderMeter meter);

    void onMeterFailed(OrderMeter meter);

    void onMeterSkipped(String meterId);

    void onOrderExecutionProgress(int currentCount, int completed, int all);

    void onOrderExecutionFailed(OrderExecutionSession session);

    void onOrderExecutionCancelled(OrderExecutionSession session);

    void onOrderExecutionFinished(OrderExecutionSession session);
}
