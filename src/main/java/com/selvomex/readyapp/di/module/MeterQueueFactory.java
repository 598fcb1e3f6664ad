package com.selvomex.readyapp.di.module;

import com.selvomex.readyapp.connection.KmpConnection;
import com.selvomex.readyapp.radio.RadioController;

import javax.inject.Provider;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class MeterQueueFactory implements Factory<RadioController> {
    private final ApplicationModule module;
    /**
     * provider.get() runs on every get(), so whether the controller shares a connection depends
     * entirely on this provider.
     */
    private final Provider<KmpConnection> provider;

    public MeterQueueFactory(ApplicationModule module, Provider<KmpConnection> provider) {
        this.module = module;
        this.provider = provider;
    }

    public static MeterQueueFactory create(ApplicationModule module, Provider<KmpConnection> provider) {
        return new MeterQueueFactory(module, provider);
    }

    /**
     * Takes the connection directly, so a caller that already holds one can skip the provider. A
     * null controller from the module throws NullPointerException.
     */
    public static RadioController provideMeterQueue(ApplicationModule module, KmpConnection connection) {
        RadioController radioController = module.provideRadioController(connection);
        Preconditions.checkNotNull(radioController, "Cannot return null from a non-@Nullable @Provides method");
        return radioController;
    }

    @Override
    public RadioController get() {
        return provideMeterQueue(module, provider.get());
    }
}
