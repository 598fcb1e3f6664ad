/*
 * Maps an order command to the CommandRunner that carries it out. The constructor has the app
 * database component inject the connection, device repository and license source. createRunner
 * then reads the command's topic and picks the runner class by exact string match. It hands that
 * runner the meter, command, progress tracker and injected connection; the SetAmiFrequency and
 * payload runners also get extra dependencies. A topic with no case ends in an
 * IllegalArgumentException instead of a runner.
 */
package com.selvomex.readyapp.commandrunners;

import android.content.Context;

import com.selvomex.readyapp.App;
import com.selvomex.readyapp.connection.KmpCommunicationDevice;
import com.selvomex.readyapp.connection.KmpConnection;
import com.selvomex.readyapp.db.model.OrderCommand;
import com.selvomex.readyapp.meter.DeviceRepository;
import com.selvomex.readyapp.order.status.ProgressTracker;

import app.module.ModuleTypeResponse;
import f.b.b.signing.SignedDataExtractor;

/**
 * Picks the runner for one order command. App-internal commands carry their topic in type (and
 * optionTopic); server commands carry their command type in type. The fields are set through
 * CommandRunnerFactoryInjector when the app component injects this factory.
 */
public class CommandRunnerFactory {

    /**
     * Package-private so CommandRunnerFactoryInjector can write it; createRunner passes it
     * unchanged to each runner it builds.
     */
    KmpConnection bridge;
    /**
     * Used only by the SetAmiFrequency and ValidateExecutePayload runners.
     */
    DeviceRepository deviceRepository;
    /**
     * Passed only to SetAmiFrequencyRunner.
     */
    SignedDataExtractor licenseSource;

    public CommandRunnerFactory(Context context) {
        // The context must be the App instance itself, such as the application context; any other
        // Context fails this cast with ClassCastException.
        App app = (App) context;
        // Fills the three fields above before the constructor returns.
        app.getAppDatabase().inject(this);
    }

    public CommandRunner createRunner(KmpCommunicationDevice meter, ModuleTypeResponse moduleType, OrderCommand command, ProgressTracker progress) {
        // type wins whenever it is non-null, and optionTopic is read only when type is null.
        // Example: with type null and optionTopic "AppInternal_GetValveStatus", the switch below
        // picks GetValveStatusCommandRunner.
        String topic = command.type != null ? command.type : command.optionTopic;
        // Matching is exact and case-sensitive. If both type and optionTopic are null, the switch
        // itself throws NullPointerException.
        switch (topic) {
            case "SimulateCommand":
                return new SimulationCommandRunner(meter, command, progress, bridge);
            case "AppInternal_SetValveCommand":
                return new SetValveModeCommandRunner(meter, command, progress, bridge);
            case "AppInternal_GetValveStatus":
                return new GetValveStatusCommandRunner(meter, command, progress, bridge);
            case "AppInternal_ClearTamperInfo":
                return new ClearTamperInfoCommandRunner(meter, command, progress, bridge);
            case "AppInternal_SetThrottleValue":
                return new ValveThrottlePositionCommandRunner(meter, command, progress, bridge);
            case "AppInternal_SetMTUConfiguration":
                return new SetMtuConfigurationCommandRunner(meter, command, progress, bridge);
            case "AppInternal_GetMTUConfiguration":
                return new GetMtuConfigurationCommandRunner(meter, command, progress, bridge);
            case "AppInternal_ForceMTUReading":
                return new ForceMtuReadingCommandRunner(meter, command, progress, bridge);
            case "AppInternal_CreateNewSyncId":
                return new CreateNewSyncIdCommandRunner(meter, command, progress, bridge);
            case "AppInternal_SetRFStatusOff":
                return new SetRfStatusOffCommandRunner(meter, command, progress, bridge);
            case "AppInternal_SetOperationState":
                return new OperationStateCommandRunner(meter, command, progress, bridge);
            case "AppInternal_SearchForMeters":
                return new SearchForMetersRunner(meter, command, progress, bridge);
            case "AppInternal_StartSystemConnect":
                return new StartSystemConnectCommandRunner(meter, command, progress, bridge);
            case "AppInternal_RemoveWmbusIdFromList":
                return new RemoveWMBusIdentityRunner(meter, command, progress, bridge);
            case "AppInternal_AddWmbusIdToList":
                return new AddWMBusIdentityRunner(meter, command, progress, bridge);
            case "AppInternal_GetWmbusIdList":
                return new GetWMBusIdentityListRunner(meter, command, progress, bridge);
            case "AppInternal_StartWMBusIdSearch":
                return new StartWMBusIdentitySearchRunner(meter, command, progress, bridge);
            case "SetAmiFrequency":
                // The only case that also receives the module type, the device's meterDevice, the
                // repository and the license source.
                return new SetAmiFrequencyRunner(meter, moduleType, meter.meterDevice, command, progress, bridge, deviceRepository, licenseSource);
            // Both payload variants share one runner, which tells them apart by passing job.type
            // along with job.args when it parses the payload.
            case "ValidateExecutePayload":
            case "ValidateExecuteAuthenticatedPayload":
                return new ValidateExecutePayloadRunner(meter, moduleType, command, progress, bridge, deviceRepository);
            case "SetAmbientTempHighLimit":
                return new PutAmbientTempHighLimitRunner(meter, command, progress, bridge);
            case "SetAmbientTempLowLimit":
                return new PutAmbientTempLowLimitRunner(meter, command, progress, bridge);
            case "SetLeakLimit":
                return new PutLeakVolumenLimitPercentRunner(meter, command, progress, bridge);
            case "SetBurstLimit":
                return new PutBurstFlowLimitPercentRunner(meter, command, progress, bridge);
            // Reached by any topic not listed above, including server command types that have no
            // runner here; the caller gets an exception instead of a runner.
            default:
                throw new IllegalArgumentException("No command runner for " + topic);
        }
    }
}
