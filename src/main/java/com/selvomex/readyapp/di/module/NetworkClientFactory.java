/*
 * Exposes the module's CommandRunnerFactory, built fresh on the context by
 * provideCommandRunnerFactory, as a Factory. It fits MainControllerFactory's
 * commandRunnerFactoryProvider.
 */
package com.selvomex.readyapp.di.module;

import com.selvomex.readyapp.commandrunners.CommandRunnerFactory;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class NetworkClientFactory implements Factory<CommandRunnerFactory> {
    private final ApplicationModule module;

    public NetworkClientFactory(ApplicationModule module) {
        this.module = module;
    }

    public static NetworkClientFactory create(ApplicationModule module) {
        return new NetworkClientFactory(module);
    }

    public static CommandRunnerFactory provideNetworkClient(ApplicationModule module) {
        CommandRunnerFactory commandRunnerFactory = module.provideCommandRunnerFactory();
        // A null from the module throws NullPointerException with this message.
        Preconditions.checkNotNull(commandRunnerFactory, "Cannot return null from a non-@Nullable @Provides method");
        return commandRunnerFactory;
    }

    @Override
    public CommandRunnerFactory get() {
        return provideNetworkClient(module);
    }
}
