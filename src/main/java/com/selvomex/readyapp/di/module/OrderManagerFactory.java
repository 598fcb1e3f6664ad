/*
 * Supplies an OrderManager through Dagger's Factory. get() and the static provideOrderManager both
 * ask ApplicationModule, which builds a new one on its context per call.
 */
package com.selvomex.readyapp.di.module;

import com.selvomex.readyapp.order.OrderManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class OrderManagerFactory implements Factory<OrderManager> {
    private final ApplicationModule module;

    public OrderManagerFactory(ApplicationModule module) {
        this.module = module;
    }

    public static OrderManagerFactory create(ApplicationModule module) {
        return new OrderManagerFactory(module);
    }

    public static OrderManager provideOrderManager(ApplicationModule module) {
        OrderManager orderManager = module.provideOrderManager();
        // A null from the module throws NullPointerException here with this message.
        Preconditions.checkNotNull(orderManager, "Cannot return null from a non-@Nullable @Provides method");
        return orderManager;
    }

    @Override
    public OrderManager get() {
        return provideOrderManager(module);
    }
}
