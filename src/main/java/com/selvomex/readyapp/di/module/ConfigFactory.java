/*
 * Exposes ApplicationModule.provideFormatSignatureManager as a Factory whose get delegates to the
 * static provideConfig and checks for null.
 */
package com.selvomex.readyapp.di.module;

import com.selvomex.readyapp.orderexecution.FormatSignatureManager;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Supplies FormatSignatureManager via ApplicationModule.provideFormatSignatureManager, which is called again
 * on each get.
 */
public final class ConfigFactory implements Factory<FormatSignatureManager> {
    /**
     * Stored without a null check; a null module surfaces as NullPointerException on get.
     */
    private final ApplicationModule module;

    public ConfigFactory(ApplicationModule module) {
        this.module = module;
    }

    public static ConfigFactory create(ApplicationModule module) {
        return new ConfigFactory(module);
    }

    /**
     * Preconditions.checkNotNull returns its first argument when it is non-null and otherwise
     * throws NullPointerException with the message, so callers never see null.
     */
    public static FormatSignatureManager provideConfig(ApplicationModule instance) {
        return Preconditions.checkNotNull(
                instance.provideFormatSignatureManager(),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public FormatSignatureManager get() {
        return provideConfig(module);
    }
}
