/*
 * Supplies KmpConnection from ApplicationModule.provideKmpConnection; get forwards to the static
 * provideMeter with the stored module.
 */
package com.selvomex.readyapp.di.module;

import com.selvomex.readyapp.connection.KmpConnection;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class MeterFactory implements Factory<KmpConnection> {
    /**
     * Stored without a null check, so a null module fails with NullPointerException only when get
     * runs.
     */
    private final ApplicationModule module;

    public MeterFactory(ApplicationModule module) {
        this.module = module;
    }

    public static MeterFactory create(ApplicationModule module) {
        return new MeterFactory(module);
    }

    /**
     * A null from provideKmpConnection throws NullPointerException.
     */
    public static KmpConnection provideMeter(ApplicationModule instance) {
        return Preconditions.checkNotNull(
                instance.provideKmpConnection(),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public KmpConnection get() {
        // Each call reaches the module, so reuse of one connection is up to the module.
        return provideMeter(module);
    }
}
