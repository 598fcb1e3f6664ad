/*
 * Runs a one-shot check, on a background thread, of whether a meter reports AMI mode, and
 * publishes the outcome as a state plus a listener callback. startUpdate moves the state from
 * NotStarted to InProgress and starts a worker that calls reader.startMbusData, opens a connection
 * session, reads four registers from a fixed address, and reports AMI only when all four pass
 * their tests, otherwise AMR. Any exception on that path sets Error instead. Both state and
 * listener are volatile, so writes from the worker are visible to callers. reset must run before
 * another check can start, because startUpdate does nothing unless the state is NotStarted.
 */
package com.selvomex.readyapp.meter;

import android.content.Context;

import com.selvomex.androidutils.reader.ReaderManager;
import com.selvomex.readyapp.App;
import com.selvomex.readyapp.connection.KmpCommunicationDevice;
import com.selvomex.readyapp.connection.KmpConnection;

import app.util.AppLog;
import kmp.factory.RegisterIdsRequest;
import kmp.factory.RegisterListResponse;
import kmp.message.KmpRegister;
import kmp.message.RegisterId;
import app.meter.identity.RequestBuilder;
import app.telegram.model.KmpCommand;
import app.telegram.model.KmpLinkLayer;
import app.telegram.model.KmpPacket;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

/**
 * Checks once, on a background thread, whether a meter is in AMI or AMR mode. The listener gets
 * onAmiModeDetected for AMI, onAmrModeDetected for AMR and onFailed on error.
 */
public class AmiStateChecker implements  UpdateManager {

    /**
     * Written by the calling thread in startUpdate and reset, and by the worker thread in the
     * notify methods, so getState can read it without locking.
     */
    private volatile AmiState2 state = AmiState2.NotStarted;

    /**
     * While this is null nobody is told of the result, but the state field is still updated.
     */
    private volatile UpdateCallback2 listener = null;

    @Inject ReaderManager reader;

    @Inject KmpConnection connection;


    /**
     * The context must be the App instance, because it is cast to App to reach the injector that
     * fills reader and connection; any other Context fails with ClassCastException.
     */
    public AmiStateChecker(Context context)
    {
        ((App)context).getAppDatabase().inject(this);
    }


    private void notifyAmiMode() {
        // The state is set before the callback runs, so a listener that calls getState already
        // sees the result.
        this.state = AmiState2.InAmiMode;

        // The field is copied into a local first, so a concurrent cancelUpdate that clears it
        // between the null check and the call cannot cause a NullPointerException.
        UpdateCallback2 listener = this.listener;
        if (listener != null) {
            listener.onAmiModeDetected();
        }
    }

    private void notifyAmrMode() {
        this.state = AmiState2.InAmrMode;

        UpdateCallback2 listener = this.listener;
        if (listener != null) {
            listener.onAmrModeDetected();
        }
    }

    @Override
    public void reset() {
        AppLog.logInfo("CheckAmiStateManager", "reset");
        // This is the only way back to NotStarted. It does not stop a check that is already
        // running, and that worker later overwrites this state with its result.
        this.state = AmiState2.NotStarted;
    }

    private void notifyError() {
        this.state = AmiState2.Error;

        UpdateCallback2 listener = this.listener;
        if (listener != null) {
            listener.onFailed();
        }
    }

    @Override
    public void cancelUpdate() {
        // Only future callbacks are suppressed; the worker keeps running and still sets the final
        // state.
        listener = null;
    }

    @Override
    public synchronized void startUpdate(final KmpCommunicationDevice device) {

        // The check runs under the method's lock, so a second call while a check runs or after it
        // ends does nothing; two rapid calls start one thread, because the second sees InProgress.
        if (this.state == AmiState2.NotStarted) {
            AppLog.logInfo("CheckAmiStateManager", "Start CheckAmiState");
            this.state = AmiState2.InProgress;

            new Thread(new Runnable() {
                @Override
                public void run() {
                    try
                    {
                        // A missing or non-matching register reply counts as AMR, not as an error;
                        // only thrown exceptions reach notifyError.
                        if (isAmiMode(device, 512))
                            notifyAmiMode();
                        else
                            notifyAmrMode();
                    }
                    catch (Exception ex)
                    {
                        // Some error with the meter
                        AppLog.logError("CheckAmiStateManager", "Error checking if meter is AMI or AMR mode", ex);
                        // Any exception from starting the reader, opening the session or reading
                        // registers ends up here.
                        notifyError();
                    }
                }

            }).start();
        }

    }



    @Override
    public AmiState2 getState() {
        return state;
    }

    @Override
    public void setCallback(UpdateCallback2 callback) {
        listener = callback;
    }


    /**
     * Starts the reader data and opens a session with 300 as its first argument before any
     * request, then sends all four register IDs in one request through readRegisters.
     */
    private boolean isAmiMode(KmpCommunicationDevice device, int address)
    {
        boolean isAmiMode = true;

        reader.startMbusData();

        connection.openSessionFor(300, device);

        // See if the meter is in AMI mode
        List<RegisterId> registerIds = new ArrayList<RegisterId>();
        registerIds.add(RegisterId.RFAMIState);
        registerIds.add(RegisterId.RFAMIStatus);
        registerIds.add(RegisterId.UplinkFrequency);
        registerIds.add(RegisterId.DownlinkFrequency);

        int counterAmiStateOn = 0;
        int counterAmiStatusAmi = 0;
        int counterUplinkFrequency = 0;
        int counterDownlinkFrequency = 0;

        // A null result, meaning the reply was not a register list, leaves every flag at 0, so the
        // method returns false.
        List<KmpRegister> kmpRegisters = readRegisters(address, registerIds);

        if (kmpRegisters != null) {

            for (KmpRegister kmpRegister : kmpRegisters) {

                // Each register can set only its own flag, and continue skips the remaining tests
                // once one has matched. A register whose value fails its test leaves its flag at
                // 0.
                if (kmpRegister.registerId == RegisterId.RFAMIState && (int)kmpRegister.getValue() == AmiState.ON.convert()) {
                    counterAmiStateOn = 1;
                    continue;
                }
                if (kmpRegister.registerId == RegisterId.RFAMIStatus && (int)kmpRegister.getValue() == AmiAmrMode.AMI.convert()) {
                    counterAmiStatusAmi = 1;
                    continue;
                }
                if (kmpRegister.registerId == RegisterId.UplinkFrequency && (int)kmpRegister.getValue() > 0) {
                    counterUplinkFrequency = 1;
                    continue;
                }
                if (kmpRegister.registerId == RegisterId.DownlinkFrequency && (int)kmpRegister.getValue() > 0) {
                    counterDownlinkFrequency = 1;
                }
            }
        }

        // All four flags must be set. For example, State ON, Status AMI, uplink 5 and downlink 0
        // gives false, so the meter is reported as AMR.
        if (counterAmiStateOn == 0 || counterAmiStatusAmi == 0 || counterUplinkFrequency == 0 || counterDownlinkFrequency == 0) {
            isAmiMode = false;
        }

        return isAmiMode;
    }

    /**
     * Sends one register-ID request using alt-serial addressing at the given address with the
     * default timeout, and returns the register list, or null when the reply command is of another
     * type.
     */
    private List<KmpRegister> readRegisters(int address, List<RegisterId> registerIds)
    {
        RegisterIdsRequest registerIdRequest = new RegisterIdsRequest(registerIds);
        RequestBuilder builder = new RequestBuilder(registerIdRequest);
        // Each call takes the next send sequence from the shared connection.
        builder.withAltSerial(address, this.connection.nextSendSequence());

        KmpLinkLayer kmpLinkLayer = builder.build();

        KmpPacket kmpPacket = this.connection.sendCommand(this.connection.getDefaultTimeoutSec(), kmpLinkLayer);
        KmpCommand kmpCommand = kmpPacket.command;
        if (kmpCommand instanceof RegisterListResponse) {
            return ((RegisterListResponse) kmpCommand).registers;
        }
        return null;
    }
}
