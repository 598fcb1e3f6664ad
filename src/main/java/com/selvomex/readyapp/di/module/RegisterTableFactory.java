/*
 * Supplies DeviceFactory from ApplicationModule.provideLoggerDeviceTable; get forwards to the
 * static provideRegisterTable with the stored module.
 */
package com.selvomex.readyapp.di.module;

import com.selvomex.readyapp.loggermanager.registertable.DeviceFactory;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class RegisterTableFactory implements Factory<DeviceFactory> {
    /**
     * Stored without a null check.
     */
    private final ApplicationModule module;

    public RegisterTableFactory(ApplicationModule module) {
        this.module = module;
    }

    public static RegisterTableFactory create(ApplicationModule module) {
        return new RegisterTableFactory(module);
    }

    /**
     * Rejects a null DeviceFactory with NullPointerException instead of returning it.
     */
    public static DeviceFactory provideRegisterTable(ApplicationModule instance) {
        return Preconditions.checkNotNull(
                instance.provideLoggerDeviceTable(),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public DeviceFactory get() {
        // No instance is kept, so every call reaches the module.
        return provideRegisterTable(module);
    }
}
