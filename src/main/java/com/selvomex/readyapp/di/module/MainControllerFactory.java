/*
 * Builds the ConnectionManager by pulling one object from each of six providers and passing them
 * to ApplicationModule.provideConnectionManager, which wraps them in a C2ConnectionManager. The
 * providers are stored at construction and called only when get() runs, so every get() asks each
 * provider again. Whether the connection, command runner factory, network manager, update
 * controller, device check service and object store are shared therefore depends entirely on those
 * providers. The static provideMainController takes already-built objects and skips the providers.
 */
package com.selvomex.readyapp.di.module;

import com.selvomex.readyapp.model.DeviceCheckService;
import com.selvomex.readyapp.connection.KmpConnection;
import com.selvomex.readyapp.c2.ConnectionManager;
import com.selvomex.readyapp.operation.ObjectStore;
import com.selvomex.readyapp.meter.UpdateController;
import com.selvomex.readyapp.devices.NetworkManager;
import com.selvomex.readyapp.commandrunners.CommandRunnerFactory;

import javax.inject.Provider;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Holds one provider for each argument of provideConnectionManager. The constructor and create take
 * them in the same order as that method's parameters.
 */
public final class MainControllerFactory implements Factory<ConnectionManager> {
    private final ApplicationModule module;
    private final Provider<KmpConnection> connectionProvider;
    private final Provider<CommandRunnerFactory> commandRunnerFactoryProvider;
    private final Provider<NetworkManager> networkManagerProvider;
    private final Provider<UpdateController> updateControllerProvider;
    private final Provider<DeviceCheckService> deviceCheckServiceProvider;
    private final Provider<ObjectStore> objectStoreProvider;

    public MainControllerFactory(ApplicationModule module, Provider<KmpConnection> connectionProvider, Provider<CommandRunnerFactory> commandRunnerFactoryProvider, Provider<NetworkManager> networkManagerProvider, Provider<UpdateController> updateControllerProvider, Provider<DeviceCheckService> deviceCheckServiceProvider, Provider<ObjectStore> objectStoreProvider) {
        this.module = module;
        this.connectionProvider = connectionProvider;
        this.commandRunnerFactoryProvider = commandRunnerFactoryProvider;
        this.networkManagerProvider = networkManagerProvider;
        this.updateControllerProvider = updateControllerProvider;
        this.deviceCheckServiceProvider = deviceCheckServiceProvider;
        this.objectStoreProvider = objectStoreProvider;
    }

    public static MainControllerFactory create(ApplicationModule module, Provider<KmpConnection> connectionProvider, Provider<CommandRunnerFactory> commandRunnerFactoryProvider, Provider<NetworkManager> networkManagerProvider, Provider<UpdateController> updateControllerProvider, Provider<DeviceCheckService> deviceCheckServiceProvider, Provider<ObjectStore> objectStoreProvider) {
        return new MainControllerFactory(module, connectionProvider, commandRunnerFactoryProvider, networkManagerProvider, updateControllerProvider, deviceCheckServiceProvider, objectStoreProvider);
    }

    /**
     * Lets a caller that already holds all six collaborators build a ConnectionManager without
     * providers; get() goes through this same method.
     */
    public static ConnectionManager provideMainController(ApplicationModule module, KmpConnection kmpConnection, CommandRunnerFactory commandRunnerFactory, NetworkManager networkManager, UpdateController updateController, DeviceCheckService deviceCheckService, ObjectStore objectStore) {
        ConnectionManager connectionManager = module.provideConnectionManager(kmpConnection, commandRunnerFactory, networkManager, updateController, deviceCheckService, objectStore);
        // A null from the module throws NullPointerException here, before any caller receives it.
        Preconditions.checkNotNull(connectionManager, "Cannot return null from a non-@Nullable @Provides method");
        return connectionManager;
    }

    @Override
    public ConnectionManager get() {
        // Java evaluates these arguments left to right, so the providers run in argument order,
        // connection first and object store last. All six types differ, so the compiler rejects
        // swapped arguments, but the order must still match the module method's parameters.
        return provideMainController(module, connectionProvider.get(), commandRunnerFactoryProvider.get(), networkManagerProvider.get(), updateControllerProvider.get(), deviceCheckServiceProvider.get(), objectStoreProvider.get());
    }
}
