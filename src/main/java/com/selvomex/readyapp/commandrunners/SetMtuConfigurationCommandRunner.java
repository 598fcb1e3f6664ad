/*
 * Applies an MTU configuration taken from the job's JSON arguments to the meter in two KMP writes:
 * first the Volume1 register format built from the configured unit and exponent, then the
 * three-wire timing parameters. Both writes go through sendAndCheck, which turns any reply that is
 * not an acknowledgement into a WrappedException, so a failed format write stops the timing write
 * from being sent. execute catches every exception, marks the job FAILED with a communication
 * error, and finishes the step progress at 3/3 whatever the outcome.
 */
package com.selvomex.readyapp.commandrunners;

import com.selvomex.meterdriver.kmp.commands.mtucommand.OperationMode;
import com.selvomex.meterdriver.kmp.commands.mtucommand.RegisterFormat;
import com.selvomex.meterdriver.kmp.commands.mtucommand.SetRegisterFormatCommand;
import com.selvomex.meterdriver.kmp.commands.mtucommand.SetThreeWireTimingParametersCommand;
import com.selvomex.meterdriver.kmp.commands.mtucommand.ThreeWireNumberOfTimeSets;
import com.selvomex.meterdriver.kmp.commands.mtucommand.VoltageLevel;
import com.selvomex.readyapp.R;
import com.selvomex.readyapp.connection.ConnectionError;
import com.selvomex.readyapp.connection.KmpCommunicationDevice;
import com.selvomex.readyapp.connection.KmpConnection;
import com.selvomex.readyapp.db.model.OrderCommand;
import com.selvomex.readyapp.error.WrappedException;
import com.selvomex.readyapp.mapper.GsonProvider;
import com.selvomex.readyapp.order.status.ErrorCode;
import com.selvomex.readyapp.order.status.JobState;
import com.selvomex.readyapp.order.status.ProgressTracker;
import com.selvomex.readyapp.order.status.StatusHolder;
import com.selvomex.readyapp.ui.installation.mtu.ui.amiinstallmtu.model.MtuConfiguration;
import app.util.AppLog;
import app.telegram.model.KmpCommand;
import app.telegram.model.KmpLinkLayer;
import app.telegram.model.KmpPacket;
import app.meter.identity.RequestBuilder;
import kmp.message.RegisterId;
import kmp.message.RegisterScale;
import kmp.message.Unit;

public class SetMtuConfigurationCommandRunner extends CommandRunner {
    private static String tag = "SetMTUConfigurationCommandRunner";

    SetMtuConfigurationCommandRunner(KmpCommunicationDevice meter, OrderCommand job, ProgressTracker progress, KmpConnection bridge) {
        super(meter, job, progress, bridge);
    }

    @Override
    public StatusHolder execute() {
        StatusHolder status = new StatusHolder();
        AppLog.logInfo(tag, "Starting SetMTUConfigurationCommand");

        try {
            // job.args must be JSON matching MtuConfiguration; a parse failure lands in the catch
            // below and ends as a FAILED job.
            MtuConfiguration mtuConfiguration = GsonProvider.getGson().fromJson(job.args, MtuConfiguration.class);
            // Unit.valueOf needs the exact enum constant name; any other string throws
            // IllegalArgumentException, which also ends as FAILED.
            Unit unit = Unit.valueOf(mtuConfiguration.getUnit());

            int noOfDecimals = mtuConfiguration.getExponent();

            // Step progress runs 1/3 before the format write, 2/3 before the timing write, and
            // 3/3 at the end.
            progress.setStepProgressWithMessage(1, 3, R.string.writing_format___);
            writeRegisterFormat(unit, noOfDecimals);

            progress.setStepProgressWithMessage(2, 3, R.string.writing_timings___);
            writeTimingParameters(mtuConfiguration);

            status.setState(JobState.DONE);

        } catch (Exception ex) {
            AppLog.logError(tag, "Failed to run SetMTUConfiguration", ex);
            // Only a WrappedException, as thrown by sendAndCheck on a reply that is not
            // acknowledged, sets the feedback flag; parse errors and other exceptions fail the job
            // without it.
            boolean sendFeedback = ex instanceof WrappedException;
            status.setStateWithErrorFlag(JobState.FAILED, ErrorCode.COMMUNICATION_ERROR, sendFeedback);
        }

        // Runs after both success and failure, so progress reaches 3/3 either way.
        progress.setStepProgressWithMessage(3, 3, R.string.done);
        return status;
    }

    private void writeRegisterFormat(Unit unit, int decimalExponent) throws WrappedException {
        // The exponent is narrowed to a byte, so values outside -128..127 wrap; an exponent of 3
        // passes through as byte 3 unchanged.
        RegisterScale scale = new RegisterScale(false, (byte) decimalExponent);
        RegisterFormat registerFormat = new RegisterFormat(unit, (byte) 0, scale);
        SetRegisterFormatCommand command = new SetRegisterFormatCommand(RegisterId.Volume1, (byte) 5, registerFormat);
        sendAndCheck(command, "Failed to set register format");
    }

    private void writeTimingParameters(MtuConfiguration mtuConfiguration) throws WrappedException {
        VoltageLevel voltageLevel = VoltageLevel.LowVoltage;
        // Both choices depend on hasTimingParameters: with parameters the meter gets
        // TimingParameters mode and Write, without them Automatic and Ignore, while the four
        // timing values are sent either way.
        OperationMode operation = mtuConfiguration.hasTimingParameters() ? OperationMode.TimingParameters : OperationMode.Automatic;
        ThreeWireNumberOfTimeSets numberOfTimeSet = mtuConfiguration.hasTimingParameters() ? ThreeWireNumberOfTimeSets.Write : ThreeWireNumberOfTimeSets.Ignore;

        AppLog.logInfo(tag, String.format("Writing timing parameters: %s, %s, %s, %s, %s, %s, %s",
                voltageLevel.name(), operation.name(), numberOfTimeSet.name(),
                String.valueOf(mtuConfiguration.getTcl()), String.valueOf(mtuConfiguration.getTch()),
                String.valueOf(mtuConfiguration.getTpup()), String.valueOf(mtuConfiguration.getTpodr())));
        SetThreeWireTimingParametersCommand command = new SetThreeWireTimingParametersCommand(
                voltageLevel, operation, numberOfTimeSet, mtuConfiguration.getTcl(), mtuConfiguration.getTch(),
                mtuConfiguration.getTpup(), mtuConfiguration.getTpodr());
        sendAndCheck(command, "Failed to set timing parameters");
    }

    /**
     * Builds a default-mode request around the command, waits up to the connection's default
     * timeout, and returns the reply only if it is an acknowledgement; otherwise it logs the given
     * message and throws WrappedException with KmpRequestFailed. Both callers ignore the returned
     * packet.
     */
    private KmpPacket sendAndCheck(KmpCommand command, String onFailureMessage) throws WrappedException {
        RequestBuilder request = new RequestBuilder(command);
        request.withDefaultMode();
        KmpLinkLayer linkLayer = request.build();

        KmpPacket response = bridge.openRequestFor(bridge.getDefaultTimeoutSec(), linkLayer);

        if (!response.isAck()) {
            AppLog.logInfo(tag, onFailureMessage);
            throw new WrappedException(ConnectionError.KmpRequestFailed);
        }

        return response;
    }
}
