/*
 * Supplies a NetworkManager through Dagger's Factory. Both get() and the static
 * provideNetworkManager ask ApplicationModule, whose method constructs a new NetworkManager on the
 * context each time.
 */
package com.selvomex.readyapp.di.module;

import com.selvomex.readyapp.devices.NetworkManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class NetworkManagerFactory implements Factory<NetworkManager> {
    private final ApplicationModule module;

    public NetworkManagerFactory(ApplicationModule module) {
        this.module = module;
    }

    public static NetworkManagerFactory create(ApplicationModule module) {
        return new NetworkManagerFactory(module);
    }

    public static NetworkManager provideNetworkManager(ApplicationModule module) {
        NetworkManager networkManager = module.provideNetworkManager();
        // Turns a null result into a NullPointerException carrying this message.
        Preconditions.checkNotNull(networkManager, "Cannot return null from a non-@Nullable @Provides method");
        return networkManager;
    }

    @Override
    public NetworkManager get() {
        return provideNetworkManager(module);
    }
}
