/*
 * Supplies IDeviceTableFactory from ApplicationModule.provideDeviceTableFactory through get, which
 * forwards to the static provideDeviceTableFactory.
 */
package com.selvomex.readyapp.di.module;

import com.selvomex.meterdriver.deviceidentification.IDeviceTableFactory;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class DeviceTableFactoryProvider implements Factory<IDeviceTableFactory> {
    private final ApplicationModule module;

    public DeviceTableFactoryProvider(ApplicationModule module) {
        this.module = module;
    }

    public static DeviceTableFactoryProvider create(ApplicationModule module) {
        return new DeviceTableFactoryProvider(module);
    }

    /**
     * Static so it works without a factory instance; a null from the module throws
     * NullPointerException with the given message.
     */
    public static IDeviceTableFactory provideDeviceTableFactory(ApplicationModule instance) {
        return Preconditions.checkNotNull(
                instance.provideDeviceTableFactory(),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public IDeviceTableFactory get() {
        // No instance is kept, so each call reaches the module.
        return provideDeviceTableFactory(module);
    }
}
