package com.selvomex.readyapp.orderexecution;

/**
 * Callbacks for the lifecycle of an order execution and for each of its meters.
 */
public interface OrderExecutionListener {
    /**
     * Callback when the BCU connection is back while the order runs
     */
    void onConnectionRestored(OrderExecutionSession session);

    void onMeterReadStarted(String meterId);

    /**
     * Callback when the BCU connection is lost while the order runs
     */
    void onConnectionLost(OrderExecutionSession session);

    void onOrderPaused(OrderExecutionSession session);

    /**
     * Callback when meter is read
     */
    void onMeterRead(OrderMeter meter);

    void onMeterFailed(OrderMeter meter);

    void onMeterReadEnded(String meterId);

    void onProgress(int telegramCount, int orderMeterFrameCount, int waitingFullFrameCount);

    void onOrderResumed(OrderExecutionSession session);

    void onOrderStopped(OrderExecutionSession session);

    void onOrderStarted(OrderExecutionSession session);
}
