/*
 * Callbacks from a running command batch. C2ConnectionManager posts each one to the main looper
 * and then delivers it to its listener or caches it.
 */
package com.selvomex.readyapp.c2;

import com.selvomex.readyapp.db.model.OrderCommand;
import com.selvomex.readyapp.order.status.StatusHolder;

public interface CommandListener {
    void onOperationCanceled(String serialNumber);

    /**
     * C2ConnectionManager logs command.optionTopic and item.state before posting, so neither
     * argument may be null.
     */
    void onCommandFinished(String serialNumber, OrderCommand command, StatusHolder item);

    void onProgress(boolean indeterminate, int cur, int max, int titleResId, int msgResId);

    void onOperationFailed(String serialNumber);

    void onOperationStarted(String serialNumber);

    void onOperationFinished(String serialNumber);
}
