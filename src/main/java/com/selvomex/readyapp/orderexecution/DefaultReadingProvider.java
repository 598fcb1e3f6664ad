package com.selvomex.readyapp.orderexecution;

import android.content.Context;

/**
 * hasActiveOrder always reports false, while getActiveOrder still returns whatever activeOrder
 * holds.
 */
public class DefaultReadingProvider extends OrderExecutionManager {

    public DefaultReadingProvider(Context mContext) {
        super(mContext);
    }

    /**
     * @return The active order held by the manager.
     */
    @Override
    public OrderExecutionSession getActiveOrder() {
        return activeOrder;
    }

    /**
     * This provider never reports an active order.
     *
     * @return Always false.
     */
    @Override
    public boolean hasActiveOrder() {
        return false;
    }
}
