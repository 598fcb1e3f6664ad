/*
 * Collects an MTU configuration in four exchanges, in this order: a Volume1 read, a three-wire
 * timing request, a forced reading and a SyncID read. The register scale and unit, plus the timing
 * values, fill an MtuConfiguration that is returned inside an InstallStep. Any exception skips the
 * remaining exchanges and reports a communication error. Progress is one of two after the first
 * two exchanges and two of two at the end.
 */
package com.selvomex.readyapp.commandrunners;

import com.selvomex.meterdriver.kmp.commands.mtucommand.GetThreeWireTimingParametersCommand;
import com.selvomex.meterdriver.kmp.commands.mtucommand.GetThreeWireTimingParametersResponse;
import com.selvomex.readyapp.connection.KmpCommunicationDevice;
import com.selvomex.readyapp.connection.KmpConnection;
import com.selvomex.readyapp.db.model.OrderCommand;
import com.selvomex.readyapp.error.WrappedException;
import com.selvomex.readyapp.installation.mtu.MtuCommands;
import com.selvomex.readyapp.order.status.ErrorCode;
import com.selvomex.readyapp.order.status.InstallStep;
import com.selvomex.readyapp.order.status.JobState;
import com.selvomex.readyapp.order.status.ProgressTracker;
import com.selvomex.readyapp.order.status.StatusHolder;
import com.selvomex.readyapp.ui.installation.mtu.ui.amiinstallmtu.model.MtuConfiguration;

import app.util.AppLog;
import kmp.message.KmpRegister;
import kmp.message.RegisterScale;

/**
 * Reads an MTU's configuration: the unit and power of ten of its Volume1 register and its
 * three-wire timings, with the id its meter reports on a forced reading (the InstallStep's label)
 * and its SyncID (the position).
 */
public class GetMtuConfigurationCommandRunner extends CommandRunner {

    GetMtuConfigurationCommandRunner(KmpCommunicationDevice meter, OrderCommand job, ProgressTracker progress, KmpConnection bridge) {
        super(meter, job, progress, bridge);
    }

    @Override
    public StatusHolder execute() {
        StatusHolder status = new StatusHolder();
        try {
            KmpRegister volume = MtuCommands.readVolume1(bridge);
            GetThreeWireTimingParametersResponse timings = (GetThreeWireTimingParametersResponse)
                    MtuCommands.request(bridge, new GetThreeWireTimingParametersCommand());
            // Halfway mark, after the register and timing reads and before the forced reading.
            progress.setStepProgress(1, 2);
            String encodedOutputId = MtuCommands.forceReadMtu(bridge);
            RegisterScale scale = volume.getScale();
            // The exponent gets its sign from the scale's flag: an exponent of 3 with the negative
            // flag set gives -3, and 3 without it. The unit is stored by its enum constant name,
            // and the timing fields are copied unchanged.
            MtuConfiguration configuration = new MtuConfiguration(0, null,
                    scale.isNegativeExponent() ? -scale.getExponent() : scale.getExponent(), volume.unit.name(),
                    timings.numberOfTimeSets, timings.tcl, timings.tch, timings.tpup, timings.tpodr);
            // SyncID is read last, so a failure there discards everything gathered above.
            status.setStateWithResult(JobState.DONE, new InstallStep(configuration, encodedOutputId, MtuCommands.readSyncId(bridge)));
        } catch (Exception ex) {
            AppLog.logError("GetMTUConfigurationCommandRunner", "Failed to read MTU configuration", ex);
            // The flag is set only for a WrappedException.
            status.setStateWithErrorFlag(JobState.FAILED, ErrorCode.COMMUNICATION_ERROR, ex instanceof WrappedException);
        }
        progress.setStepProgress(2, 2);
        return status;
    }
}
