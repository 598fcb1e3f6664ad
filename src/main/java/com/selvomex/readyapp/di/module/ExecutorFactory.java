/*
 * Exposes ApplicationModule.provideOrderExecutionManager as a Factory with no dependencies beyond
 * the module, and refuses a null result.
 */
package com.selvomex.readyapp.di.module;

import com.selvomex.readyapp.orderexecution.OrderExecutionManager;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Supplies OrderExecutionManager via ApplicationModule.provideOrderExecutionManager, which is called once
 * per get.
 */
public final class ExecutorFactory implements Factory<OrderExecutionManager> {
    /**
     * Assigned once in the constructor; nothing checks it for null.
     */
    private final ApplicationModule module;

    public ExecutorFactory(ApplicationModule module) {
        this.module = module;
    }

    public static ExecutorFactory create(ApplicationModule module) {
        return new ExecutorFactory(module);
    }

    /**
     * Preconditions.checkNotNull returns the manager unchanged when it is non-null and throws
     * NullPointerException carrying the message otherwise.
     */
    public static OrderExecutionManager provideExecutor(ApplicationModule instance) {
        return Preconditions.checkNotNull(
                instance.provideOrderExecutionManager(),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public OrderExecutionManager get() {
        return provideExecutor(module);
    }
}
