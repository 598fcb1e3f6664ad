/*
 * Commands a valve into a new mode, then polls the meter until the valve reports a matching state,
 * a valve error or a timeout. execute reads the command code from job.args, picks the target
 * states with valveStatesFor, writes the ValveMode register, and on acknowledgement hands over to
 * waitForValveStatus. That loop reads the status, progress and info code registers on each pass
 * and paces itself with throttleLoopDelay. The timedOut and valveErrorReceived fields are set
 * during the wait and read afterwards by execute to choose between DONE and FAILED, on a progress
 * scale of 120.
 */
package com.selvomex.readyapp.commandrunners;

import com.selvomex.readyapp.connection.KmpCommunicationDevice;
import com.selvomex.readyapp.connection.KmpConnection;
import com.selvomex.readyapp.db.model.OrderCommand;
import com.selvomex.readyapp.order.OrderUtils;
import com.selvomex.readyapp.order.status.ErrorCode;
import com.selvomex.readyapp.order.status.JobState;
import com.selvomex.readyapp.order.status.ProgressTracker;
import com.selvomex.readyapp.order.status.StatusBase;
import com.selvomex.readyapp.order.status.StatusHolder;
import com.selvomex.readyapp.identity.IntValueHolder;
import com.selvomex.readyapp.mapper.GsonProvider;
import com.selvomex.readyapp.AppConfig;
import app.util.AppLog;
import app.telegram.model.KmpCommand;
import app.telegram.model.KmpLinkLayer;
import app.telegram.model.KmpPacket;
import app.meter.identity.RequestBuilder;
import app.meter.alarm.InfoCode;
import app.meter.alarm.InfoCodeEntry;
import app.meter.alarm.InfoCodeResult;
import app.meter.alarm.SelvomexValveDecoder;
import app.devices.MeterModel;
import lib.app.meter.valve.ValveCommandCode;
import lib.app.meter.valve.ValveState;
import kmp.factory.RegisterIdsRequest;
import kmp.factory.RegisterListResponse;
import kmp.factory.PutRegisterRequest;
import kmp.message.KmpRegister;
import kmp.message.NumericRegister;
import kmp.message.RegisterId;
import kmp.message.Unit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class SetValveModeCommandRunner extends CommandRunner {

    private static String tag = "SetValveModeCommandRunner";

    /**
     * Start time and previous-poll time, shared by waitForValveStatus and throttleLoopDelay and
     * reset at the start of each wait.
     */
    private long startTimeMillis;
    private long lastLoopTimeMillis;
    /**
     * Set during the wait and never cleared by execute, so they keep their values if the same
     * instance runs again.
     */
    private boolean timedOut = false;
    private boolean valveErrorReceived = false;

    SetValveModeCommandRunner(KmpCommunicationDevice meter, OrderCommand job, ProgressTracker progress, KmpConnection bridge) {
        super(meter, job, progress, bridge);
    }

    /**
     * Returns the parsed last reply when the loop ends on a target state or a valve error, and
     * null when it times out or never polls. A reply that is not acknowledged leaves currentState
     * unchanged, so the loop simply polls again.
     */
    private StatusBase waitForValveStatus(List<ValveState> relevantValveStates) throws InterruptedException {
        KmpPacket response = null;
        List<RegisterId> registerIds = new ArrayList<>();
        registerIds.add(RegisterId.ValveStatus);
        registerIds.add(RegisterId.ValveProgress);
        registerIds.add(RegisterId.InfoCode);

        // The error code register is read only in debug builds, where it is logged after a
        // ValveError info code.
        if (AppConfig.isDebugBuild) {
            registerIds.add(RegisterId.ValveErrorCode);
        }

        startTimeMillis = System.currentTimeMillis();
        lastLoopTimeMillis = startTimeMillis;

        // Starting at Unknown means a target list containing Unknown, as valveStatesFor returns
        // for unmatched codes, ends the loop before any read.
        ValveState currentState = ValveState.Unknown;
        while (!relevantValveStates.contains(currentState) && !timedOut && !valveErrorReceived) {
            AppLog.logInfo(tag, "Loop: " + currentState);
            response = readRegisters(registerIds);
            if (response.isAck()) {
                // A register missing from the reply reads as 0 through getRegisterValue, so the
                // status is then mapped from code 0.
                int valveStatus = (int) getRegisterValue(response.command,RegisterId.ValveStatus );
                currentState = ValveState.fromCode((byte) valveStatus);
                long valveProgress = getRegisterValue(response.command, RegisterId.ValveProgress);
                // Valve progress is offset by 10 to sit after the write phase; a reported progress
                // of 50 shows as 60 of 120.
                progress.setStepProgress((int) valveProgress + 10, 120);
                long infoCodeValue = getRegisterValue(response.command, RegisterId.InfoCode);
                // The info code is decoded from its decimal string; a ValveError entry among the
                // single entries stops the loop after this pass.
                InfoCodeResult infocodeResult = new SelvomexValveDecoder(MeterModel.SelvomexValve, null).decodeString(String.valueOf(infoCodeValue));
                AppLog.logInfo(tag, "Valve status: " + currentState + " Progress: " + valveProgress + " InfoCode Value: " + infoCodeValue);
                for (InfoCodeEntry infocode : infocodeResult.getSingleEntries()) {
                    AppLog.logInfo(tag, "Active info code: " + infocode.infoCode.name());

                    if (infocode.infoCode == InfoCode.ValveError) {
                        valveErrorReceived = true;
                        if (AppConfig.isDebugBuild) {
                            long valveErrorCode = getRegisterValue(response.command, RegisterId.ValveErrorCode);
                            AppLog.logInfo(tag, "ValveErrorCode: " + valveErrorCode);
                        }
                    }
                }
            }
            throttleLoopDelay();
        }

        // A timeout discards the last reply, so execute sees null and reports
        // COULD_NOT_SET_VALVE_MODE.
        if (timedOut) {
            AppLog.logDebug(tag, "Set valve mode timed out!");
            response = null;
        }

        StatusBase result = null;

        if (response != null) {
            result = OrderUtils.parseRegisterResponse(response.command);
        }

        return result;
    }

    @Override
    public StatusHolder execute() {
        AppLog.logInfo(tag, "PutRegister(" + job.optionName + ", " + job.args + ") - SN: " + meter.serialNumber);
        progress.setStepProgress(0, 120);
        StatusHolder status = new StatusHolder();
        try {
            IntValueHolder setValveModeParameters = GsonProvider.getGson().fromJson(job.args, IntValueHolder.class);
            // The target states are chosen from the integer value before the write, and the same
            // value is written as a one-byte ValveMode register with no unit.
            List<ValveState> relevantStates = valveStatesFor(ValveCommandCode.fromCode((byte) setValveModeParameters.value));
            boolean putRegisterSuccess = writeRegister(RegisterId.ValveMode, Unit.NoUnit, (byte) 1, setValveModeParameters.value);
            AppLog.logInfo(tag, "PutRegister succeeded: " + putRegisterSuccess);
            progress.setStepProgress(10, 120);

            StatusBase orderStatus = null;

            if (putRegisterSuccess) {
                AppLog.logInfo(tag, "Start waiting for: " + relevantStates);
                orderStatus = waitForValveStatus(relevantStates);
            }

            // A non-null status together with valveErrorReceived means the loop stopped on a
            // ValveError info code; the parsed reply is still attached to the FAILED state.
            if (orderStatus != null) {
                if (valveErrorReceived) {
                    AppLog.logInfo(tag, "FAILED, valve error received");
                    status.setStateWithResult(JobState.FAILED, orderStatus);
                } else {
                    AppLog.logInfo(tag, "DONE");
                    status.setStateWithResult(JobState.DONE, orderStatus);
                }
            } else {
                AppLog.logInfo(tag, "FAILED, Could not set valve mode.");
                status.setStateWithError(JobState.FAILED, ErrorCode.COULD_NOT_SET_VALVE_MODE);
            }

        } catch (Exception ex) {
            // Any exception, including a parse failure of job.args or an interrupted sleep, ends
            // as FAILED with COMMUNICATION_ERROR.
            AppLog.logInfo(tag, "Exception: " + ex.getMessage());
            status.setStateWithError(JobState.FAILED, ErrorCode.COMMUNICATION_ERROR);
        }

        progress.setStepProgress(120, 120);
        return status;
    }

    /**
     * Maps each known command code to the valve states that count as finished; Throttle accepts
     * either of two states, and any other code yields Unknown.
     */
    private List<ValveState> valveStatesFor(ValveCommandCode valveModeCommand) {
        switch (valveModeCommand) {
            case Open:
                return Arrays.asList(ValveState.Open);
            case Close:
                return Arrays.asList(ValveState.Closed);
            case Throttle:
                return Arrays.asList(ValveState.ClosedWaitingToThrottle, ValveState.ThrottleOpen);
            case OpenValidation:
                return Arrays.asList(ValveState.ClosedWaitingToOpen);
        }
        return Arrays.asList(ValveState.Unknown);
    }

    private boolean writeRegister(RegisterId registerId, Unit unit, byte valueSize, int value) {

        NumericRegister numericRegister = new NumericRegister(registerId, unit, valueSize, 0, value);
        PutRegisterRequest command = new PutRegisterRequest(numericRegister);
        RequestBuilder request = new RequestBuilder(command);
        request.withDefaultMode();
        KmpLinkLayer linkLayer = request.build();

        return bridge.openRequestFor(bridge.getDefaultTimeoutSec(), linkLayer).isAck();
    }

    private KmpPacket readRegisters(List<RegisterId> registerIds) {
        RegisterIdsRequest command = new RegisterIdsRequest(registerIds);
        RequestBuilder request = new RequestBuilder(command);
        request.withDefaultMode();
        KmpLinkLayer linkLayer = request.build();
        // Returns the raw reply, acknowledged or not; the caller checks isAck before reading
        // values.
        return bridge.openRequestFor(bridge.getDefaultTimeoutSec(), linkLayer);
    }

    // Marks the timeout and keeps at least commandTimeoutMs between polls unless a valve error was seen
    private void throttleLoopDelay() throws InterruptedException {
        long loopTimeMillis = System.currentTimeMillis();

        // The timeout is measured from the start of the whole wait against wakeLockTimeoutMs, not
        // per poll.
        timedOut = loopTimeMillis - startTimeMillis > AppConfig.wakeLockTimeoutMs;

        if (!valveErrorReceived) {
            int commandTimeoutMs = AppConfig.commandTimeoutMs;
            if (loopTimeMillis - lastLoopTimeMillis < commandTimeoutMs) {
                // Sleeps only the rest of the interval: with commandTimeoutMs of 1000 and 300 ms
                // spent since the last poll, it sleeps 700 ms.
                Thread.sleep(commandTimeoutMs - (loopTimeMillis - lastLoopTimeMillis));
            }
        }

        // Taken after the sleep, so the next interval counts from the end of this pause.
        lastLoopTimeMillis = System.currentTimeMillis();
    }

    private long getRegisterValue(KmpCommand command, RegisterId registerId) {
        try {
            // Only a RegisterListResponse is searched; any other command type, a null register
            // list, an absent register or an exception all give 0.
            if (command != null && command instanceof RegisterListResponse) {
                RegisterListResponse response = (RegisterListResponse) command;

                if (response.registers != null) {
                    for (KmpRegister register : response.registers) {
                        if (register.registerId == registerId) {
                            return register.getValue();
                        }
                    }
                }
            }
        } catch (Exception ex) {
            AppLog.logErrorWithThrowable(tag, "Could not get register values" ,ex);
        }

        return 0;
    }
}
