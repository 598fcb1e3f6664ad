package com.selvomex.readyapp.di.module;

import com.selvomex.readyapp.model.DeviceCheckService;
import com.selvomex.readyapp.connection.KmpConnection;
import com.selvomex.readyapp.main.MainController;
import com.selvomex.readyapp.di.module.FormatterFactory;
import com.selvomex.readyapp.meter.MeterService;
import com.selvomex.readyapp.devices.NetworkManager;
import com.selvomex.readyapp.commandrunners.CommandRunnerFactory;

import javax.inject.Provider;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Holds one provider for each argument of provideMainController. The constructor and create take
 * them in the same order as that method's parameters.
 */
public final class MainControllerFactory implements Factory<MainController> {
    private final ApplicationModule module;
    private final Provider<KmpConnection> connectionProvider;
    private final Provider<CommandRunnerFactory> networkClientProvider;
    private final Provider<NetworkManager> networkManagerProvider;
    private final Provider<MeterService> meterServiceProvider;
    private final Provider<DeviceCheckService> deviceCheckServiceProvider;
    private final Provider<FormatterFactory> formatterProvider;

    public MainControllerFactory(ApplicationModule module, Provider<KmpConnection> connectionProvider, Provider<CommandRunnerFactory> networkClientProvider, Provider<NetworkManager> networkManagerProvider, Provider<MeterService> meterServiceProvider, Provider<DeviceCheckService> deviceCheckServiceProvider, Provider<FormatterFactory> formatterProvider) {
        this.module = module;
        this.connectionProvider = connectionProvider;
        this.networkClientProvider = networkClientProvider;
        this.networkManagerProvider = networkManagerProvider;
        this.meterServiceProvider = meterServiceProvider;
        this.deviceCheckServiceProvider = deviceCheckServiceProvider;
        this.formatterProvider = formatterProvider;
    }

    public static MainControllerFactory create(ApplicationModule module, Provider<KmpConnection> connectionProvider, Provider<CommandRunnerFactory> networkClientProvider, Provider<NetworkManager> networkManagerProvider, Provider<MeterService> meterServiceProvider, Provider<DeviceCheckService> deviceCheckServiceProvider, Provider<FormatterFactory> formatterProvider) {
        return new MainControllerFactory(module, connectionProvider, networkClientProvider, networkManagerProvider, meterServiceProvider, deviceCheckServiceProvider, formatterProvider);
    }

    /**
     * Static entry point for a caller that already holds all six dependencies. It passes them to
     * the module unchanged. If the module returns null, a NullPointerException is thrown with the
     * message below.
     */
    public static MainController provideMainController(ApplicationModule module, KmpConnection kmpConnection, CommandRunnerFactory commandRunnerFactory, NetworkManager networkManager, MeterService meterService, DeviceCheckService deviceCheckService, FormatterFactory formatterFactory) {
        MainController mainController = module.provideMainController(kmpConnection, commandRunnerFactory, networkManager, meterService, deviceCheckService, formatterFactory);
        Preconditions.checkNotNull(mainController, "Cannot return null from a non-@Nullable @Provides method");
        return mainController;
    }

    @Override
    public MainController get() {
        // All six providers are queried again on every get(), from left to right in argument
        // order. Each controller therefore receives whatever those providers return at that
        // moment.
        return provideMainController(module, connectionProvider.get(), networkClientProvider.get(), networkManagerProvider.get(), meterServiceProvider.get(), deviceCheckServiceProvider.get(), formatterProvider.get());
    }
}
