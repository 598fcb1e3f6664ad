/*
 * Drives a meter's radio to a requested on or off state over a KMP optical link, reporting
 * progress, completion or errors to registered listeners. setTargetRadioState opens the session,
 * and the connection callback creates the progress counter and asks for the serial number. Each
 * response batch is then handled on a new thread by packet type: a known serial leads to a
 * radio-state request, a module type builds the meter driver, and a register list decides whether
 * to finish, enter the setup loop or write the radio register and read again. Every send arms a
 * 5000 ms resend timeout that arriving responses cancel.
 */
package com.selvomex.readyapp.meter2;

import android.content.Context;
import android.os.Handler;

import com.selvomex.readyapp.App;
import com.selvomex.readyapp.cache.MeterRepository;
import com.selvomex.readyapp.connection.ConnectionError;
import com.selvomex.readyapp.connection.KmpConnection;
import com.selvomex.readyapp.connection.ResponseListener;
import com.selvomex.readyapp.connection.ResponsesListener;

import app.meter.identity.RequestBuilder;
import app.module.GetRadioStateRequest;
import app.module.ModuleTypeResponse;
import app.serial2.GetSerialNoRequest;
import app.serial2.SerialNumberResponse;
import app.telegram.model.KmpCommand;
import app.telegram.model.KmpLinkLayer;
import app.telegram.model.KmpPacket;
import app.util.AppLog;
import kmp.factory.PutRegisterRequest;
import kmp.factory.RegisterIdsRequest;
import kmp.factory.RegisterListResponse;
import kmp.message.NumericRegister;
import kmp.message.RegisterId;
import kmp.message.Unit;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class SetMeterRadioManager {
    private static String TAG = "SetMeterRadioManager";

    /**
     * Filled by SetMeterRadioInjector; sends, resetCounters and so reset and notifyError all go
     * through it.
     */
    protected KmpConnection kmpConnection;
    /**
     * Filled by SetMeterRadioInjector; used for the serial-number lookup and isLoadingMeters.
     */
    MeterRepository meterDatabase;

    /**
     * The context must be the App instance, or the cast throws ClassCastException.
     */
    public SetMeterRadioManager(Context context) {
        App app = (App) context;
        app.getAppDatabase().inject(this);
    }

    /**
     * Guarded by synchronizing on the list itself; the notify methods iterate it directly under
     * that lock, so a listener must not add or remove listeners from inside a callback.
     */
    public final List<MeterListener> listeners = new ArrayList<>();

    private MeterConnectionHandler connectionHandler = new MeterConnectionHandler();
    public ResponseHandler responseHandler = new ResponseHandler();
    /**
     * Created on connection with max 10 and count 0; null before that, which every progress step
     * checks for.
     */
    private ProgressCounter progress;

    /**
     * Consecutive sends of the current request without any response; cleared whenever a response
     * batch arrives.
     */
    private int retryCount = 0;
    /**
     * Setup-loop write attempts; raised by requestSetupLoop and cleared by setRadioState.
     */
    private int setupLoopTryCount = 0;
    /**
     * Radio-write attempts; also scales the delay before the next register read.
     */
    private int radioTryCount = 0;

    private SetMeterRadioState state = SetMeterRadioState.NotStarted;
    private SetMeterRadioError error = null;
    private SwitchState targetRadioState = null;
    private MeterDevice meter = null;
    /**
     * Last request handed to sendKmpData, which timeoutRunnable resends.
     */
    private KmpLinkLayer pendingRequest = null;
    /**
     * The no-argument Handler binds to the constructing thread's Looper, so the manager must be
     * built on a thread that has one; timeout resends run on that thread.
     */
    private Handler handler = new Handler();

    private void cancelTimeout() {
        if ( handler != null )
            handler.removeCallbacks(timeoutRunnable);
    }

    /**
     * Delay before re-reading registers: 1500 ms for zero or one radio attempt, then 1500 ms per
     * attempt, e.g. three attempts give 4500 ms.
     */
    private int retryDelay() {
        if ( radioTryCount > 0 )
            return radioTryCount * 1500;
        else
            return 1500;
    }

    public SetMeterRadioError getError() {
        return error;
    }

    public SetMeterRadioState getState() {
        return state;
    }

    public boolean isLoadingMeters() {
        return meterDatabase.isLoadingMeters();
    }

    /**
     * Clears counters, which also resets the connection, and the run's state, but keeps listeners
     * and the progress counter.
     */
    public void reset() {
        resetCounters();
        state = SetMeterRadioState.NotStarted;
        error = null;
        targetRadioState = null;
        meter = null;
        pendingRequest = null;
    }

    /**
     * Each request method first advances progress unless retrying, then builds the request in
     * default mode and sends it; a build failure is only printed, so nothing is sent and no error
     * reaches listeners.
     */
    public void requestSerialNo() {
        AppLog.logInfo(TAG, "Sending GetSerialNo command");
        finishIfIdle();
        try {
            RequestBuilder rb = new RequestBuilder(new GetSerialNoRequest());
            rb.withDefaultMode();

            sendKmpData( rb.build() );
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sent once the serial number is found in the repository.
     */
    public void requestRadioState() {
        AppLog.logInfo(TAG, "Sending GetRadioAndSetupLoopState command");
        finishIfIdle();
        try {
            RequestBuilder rb = new RequestBuilder(new GetRadioStateRequest());
            rb.withDefaultMode();

            sendKmpData( rb.build() );
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setError(SetMeterRadioError e) {
        error = e;
    }

    /**
     * Starting point of a run: clears the previous error, picks Activating for ON and Deactivating
     * for anything else, including null, then opens the optical session whose result goes to
     * connectionHandler.
     */
    public void setTargetRadioState(SwitchState targetState) {
        error = null;

        targetRadioState = targetState;
        state = targetState == SwitchState.ON ?
                SetMeterRadioState.Activating : SetMeterRadioState.Deactivating;

        kmpConnection.openOpticalSession(10, connectionHandler);
    }

    public void setState(SetMeterRadioState mState) {
        state = mState;
    }

    public void addListener(MeterListener mListener) {
        AppLog.logInfo(TAG, "Enter : registerSetMeterRadioManagerListener");
        synchronized (listeners) {
            // Duplicates are ignored, so a listener receives each event once.
            if ( !listeners.contains(mListener) ) {
                listeners.add(mListener);
            }
        }
    }

    public void removeListener(MeterListener mListener) {
        AppLog.logInfo(TAG, "Enter : unregisterSetMeterRadioManagerListener");
        synchronized (listeners) {
            if ( listeners.contains(mListener) ) {
                listeners.remove(mListener);
            }
        }
    }

    protected void notifyMeterConnected() {
        AppLog.logInfo(TAG, "Enter : generateEventMeterConnected");
        synchronized (listeners) {
            for (MeterListener mListener : listeners) {
                mListener.onConnect();
            }
        }
    }

    protected void notifyProgressUpdate(ProgressCounter value) {
        AppLog.logInfo(TAG, "Enter : generateEventProgressUpdate : "+value.count+"/"+value.max);
        synchronized (listeners) {
            for (MeterListener mListener : listeners) {
                mListener.onProgressUpdate(value);
            }
        }
    }

    /**
     * Marks the run complete, stops the pending resend and fills progress to its maximum before
     * telling listeners; counters are not reset here.
     */
    protected void notifyActivateComplete() {
        AppLog.logInfo(TAG, "Enter : generateEventActivateMeterRadioComplete");
        state = SetMeterRadioState.Complete;
        cancelTimeout();

        if ( progress != null ) {
            progress.reset();
            notifyProgressUpdate(progress);
        }

        synchronized (listeners) {
            for (MeterListener mListener : listeners) {
                mListener.onActivateComplete();
            }
        }
    }

    /**
     * Same steps as notifyActivateComplete, ending with onDeactivateComplete instead.
     */
    protected void notifyDeactivateComplete() {
        AppLog.logInfo(TAG, "Enter : generateEventDeactivateMeterRadioComplete");
        state = SetMeterRadioState.Complete;
        cancelTimeout();

        if ( progress != null ) {
            progress.reset();
            notifyProgressUpdate(progress);
        }

        synchronized (listeners) {
            for (MeterListener mListener : listeners) {
                mListener.onDeactivateComplete();
            }
        }
    }

    /**
     * State and error are set first so getState and getError already report the failure inside
     * onError; counters and the connection are reset only after listeners have run.
     */
    public void notifyError(SetMeterRadioError e) {
        AppLog.logInfo(TAG, "Enter : generateEventError : "+e);
        state = SetMeterRadioState.Error;
        error = e;
        cancelTimeout();
        synchronized (listeners) {
            for (MeterListener mListener : listeners) {
                mListener.onError(e);
            }
        }
        resetCounters();
    }

    // Advances the progress only for the first attempt of a request
    private void finishIfIdle() {
        // requestSetupLoop and setRadioState raise their counter before this check, so only their
        // first attempt, at counter 1, advances progress; a counter of 2 or any pending retry
        // returns here.
        if (retryCount > 0 || setupLoopTryCount > 1 || radioTryCount > 1)
            return;

        if ( progress != null ) {
            progress.increment();
            notifyProgressUpdate(progress);
        }
    }

    private boolean isMeterInDatabase(String serial) {
        // Any non-null repository result counts as a known meter.
        return meterDatabase.getMeterBySerialNumber(serial) != null;
    }

    private boolean isRetryLimitReached() {
        // True from the sixth send onward: sends with retryCount 0 through 4 go out, so five
        // unanswered attempts are made.
        return retryCount > 4;
    }

    private boolean isRadioRetryLimitReached() {
        // The same limit of five applies to radio writes and setup-loop writes, checked when a
        // register list arrives.
        return radioTryCount > 4;
    }

    private boolean isSetupLoopRetryLimitReached() {
        return setupLoopTryCount > 4;
    }

    private void resetCounters() {
        // Resetting the connection here means kmpConnection must be injected before reset or
        // notifyError is called.
        kmpConnection.reset();
        retryCount = 0;
        setupLoopTryCount = 0;
        radioTryCount = 0;
    }

    private void sendRequest(KmpLinkLayer request) {
        kmpConnection.sendCommandAsync(responseHandler, request);
    }

    /**
     * Resends the latest request through sendKmpData, which counts it as a retry and arms the next
     * timeout, or reports CommunicationProblem once five sends went unanswered.
     */
    Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            AppLog.logInfo(TAG, "Timeout triggered... Resending command");
            if ( pendingRequest != null )
                sendKmpData(pendingRequest);
        }
    };

    private void scheduleTimeout(long timeout) {
        if (handler != null) {
            AppLog.logInfo(TAG, "Setting timeout: " + timeout + "ms");
            // Removing first keeps at most one pending resend, so each new send replaces the old
            // deadline.
            handler.removeCallbacks(timeoutRunnable);
            handler.postDelayed(timeoutRunnable, timeout);
        }
    }

    public void sendKmpData(KmpLinkLayer request) {
        AppLog.logInfo(TAG, "sendKmpData: RetryCount = "+retryCount);

        // Stored before the limit check so a timeout resends the latest request.
        pendingRequest = request;

        if ( isRetryLimitReached() ) {
            resetCounters();
            notifyError(SetMeterRadioError.CommunicationProblem);
            return;
        }

        // Each attempt waits 5000 ms for a response before timeoutRunnable resends.
        long timeout = 5000;
        long deadline = timeout;
        scheduleTimeout(deadline);

        // Counted before sending; onResponses sets it back to 0, so only unanswered sends
        // accumulate.
        retryCount++;
        sendRequest(request);
    }

    public void requestRegisters(List<RegisterId> registersToReq) {
        AppLog.logInfo(TAG, "Sending GetRadioAndSetupLoopState command");
        finishIfIdle();
        try {

            RequestBuilder rb = new RequestBuilder(new RegisterIdsRequest(registersToReq));
            rb.withDefaultMode();

            sendKmpData( rb.build() );
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the OperationState register with 4 when state is true and 1 when false; the attempt
     * counter rises on every call, whether entering or leaving.
     */
    public void requestSetupLoop(boolean state) {
        setupLoopTryCount++;
        AppLog.logInfo(TAG, "Sending SetSetupLoopState command - EnterSetupLoopTryCount: "+setupLoopTryCount);
        finishIfIdle();
        try {
            RequestBuilder rb = new RequestBuilder( new PutRegisterRequest(new NumericRegister(RegisterId.OperationState, Unit.number,(byte)1,0, state ? 4 : 1)));
            rb.withDefaultMode();

            sendKmpData( rb.build() );
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears the setup-loop count so a later setup-loop write starts fresh, and writes RFStatus 0
     * for ON and 1 for anything else.
     */
    public void setRadioState(SwitchState state) {
        setupLoopTryCount = 0;
        radioTryCount++;
        AppLog.logInfo(TAG, "Sending SetRadioState command - EnterSetRadioTryCount: "+radioTryCount);
        finishIfIdle();

        boolean on = (state == SwitchState.ON);

        try {
            RequestBuilder rb = new RequestBuilder( new PutRegisterRequest(new NumericRegister(RegisterId.RFStatus, Unit.number,(byte)1,0, (on) ? 0 : 1)));
            rb.withDefaultMode();
            sendKmpData( rb.build() );
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * One-shot timer on its own thread; cancelling inside run ends that thread after the read is
     * sent, and meter.registers is read when the timer fires, not when scheduled.
     */
    private void scheduleRegisterRead(final int delay) {
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                timer.cancel();
                AppLog.logInfo(TAG, "Sending scheduled GetRadioAndSetupLoopStateRequest");
                requestRegisters(meter.registers);
            }
        }, delay);
    }

    
    /**
     * Receives the result of openOpticalSession.
     */
    private class MeterConnectionHandler implements ResponseListener {
        @Override
        public void onResponse(ModuleTypeResponse response) {
            AppLog.logInfo(TAG, "onMeterConnected");

            notifyMeterConnected();

            try {
                // Fresh counter per connection with max 10; requestSerialNo moves it to 1 and
                // requestRadioState to 2 before the meter's channel count replaces the max.
                progress = new ProgressCounter(10,0);
                requestSerialNo();
            }
            catch (Exception e) {
                e.printStackTrace();
                notifyError(SetMeterRadioError.TechnicalProblem);
            }
        }

        @Override
        public void onError(ConnectionError error) {
            AppLog.logInfo(TAG, "Got KmpCommunicationEvent: " + error);
            notifyError(SetMeterRadioError.CommunicationProblem);
        }
    }

    /**
     * Receives every response batch for requests sent through sendRequest.
     */
    public class ResponseHandler implements ResponsesListener {
        @Override
        public void onResponses(final List<KmpPacket> packets) {

            // Done on the calling thread before the hand-off, so no resend fires while the batch
            // is processed.
            cancelTimeout();
            retryCount = 0;

            Runnable r = new Runnable() {
                @Override
                public void run() {

                    // Packets are handled in order; a return ends the whole batch and skips later
                    // packets.
                    for (final KmpPacket cp : packets) {
                        KmpCommand data = cp.command;

                        if ( data instanceof RegisterListResponse) {

                            for (final KmpPacket p : packets) {
                                AppLog.logInfo(TAG, p.toString());
                            }

                            RegisterListResponse rr = (RegisterListResponse)cp.command;

                            // Once either attempt counter passes 4 without the target being
                            // reached, the run ends.
                            if (isSetupLoopRetryLimitReached() || isRadioRetryLimitReached()) {
                                resetCounters();
                                notifyError(SetMeterRadioError.CommunicationProblem);
                                return;
                            }

                            if ( meter == null ) {
                                notifyError(SetMeterRadioError.TechnicalProblem);
                                return;
                            }

                            // Fresh register values update the meter before the branches below
                            // query it.
                            meter.loadValues(rr.registers);
                            boolean getNextRegisterList = false;

                            if ( meter.getEnabled() ) { // Radio is ON

                                // Target reached: a setup loop still active is switched off, then
                                // the run completes.
                                if ( targetRadioState == SwitchState.ON && meter.isConnected() ) {
                                    /*
                                     * Meter is being activated
                                     * Meters setupLoop (if exist) must be turn OFF
                                     * */
                                    if ( meter.isReady() )
                                        requestSetupLoop(false);

                                    notifyActivateComplete();
                                }
                                else if ( targetRadioState == SwitchState.OFF && !meter.isConnected() ) {
                                    /*
                                     * Meter is being deactivated
                                     * Meters setupLoop is disabled
                                     * */
                                    if ( meter.isReady() )
                                        requestSetupLoop(false);

                                    notifyDeactivateComplete();

                                }
                                else if ( !meter.isReady() ) {
                                    /*
                                     * Setup loop is not active
                                     * Must check setupRequest
                                     * */
                                    if ( !meter.isSupported() ) {
                                        AppLog.logInfo(TAG, "Setup loop not supported");
                                        notifyError(SetMeterRadioError.SetupLoopNotSupported);
                                    }
                                    else {
                                        // Enter the setup loop, then re-read registers after
                                        // retryDelay to see whether it took effect.
                                        requestSetupLoop(true);
                                        getNextRegisterList = true;
                                    }
                                }
                                else if ( meter.isReady() ) {
                                    /*
                                     * Setup loop is active, the radio state can be set
                                     * */
                                    setRadioState( targetRadioState );
                                    // The re-read shows whether the radio write took effect; its
                                    // delay grows with radioTryCount.
                                    getNextRegisterList = true;
                                }
                            }
                            else {
                                /*
                                 * Radio is OFF
                                 * */
                                if (targetRadioState == SwitchState.ON && meter.isConnected()) {
                                    // With the radio reading off, completion still follows from
                                    // isConnected matching the target.
                                    notifyActivateComplete();
                                }
                                else if (targetRadioState == SwitchState.OFF && !meter.isConnected()) {
                                    notifyDeactivateComplete();
                                }
                                else {
                                    // Otherwise the radio is written directly, without entering
                                    // the setup loop first.
                                    setRadioState( targetRadioState );
                                    getNextRegisterList = true;
                                }
                            }

                            if ( getNextRegisterList ) {
                                // For example, after a second radio write radioTryCount is 2, so
                                // the next read comes 3000 ms later.
                                int nextRegisterRequestDelay = retryDelay();
                                AppLog.logInfo(TAG, "Scheduling next GetRadioAndSetupLoopRequest in: " + nextRegisterRequestDelay+"ms");
                                scheduleRegisterRead(nextRegisterRequestDelay);
                            }

                        }

                        else if ( data instanceof SerialNumberResponse ) {

                            SerialNumberResponse rs = (SerialNumberResponse)cp.command;

                            // An unknown meter stops the run; otherwise the flow moves on to the
                            // radio-state request.
                            if ( !isMeterInDatabase(String.valueOf(rs.serialNumber)) ) {
                                notifyError(SetMeterRadioError.MeterNotInDatabase);
                                return;
                            }

                            requestRadioState();
                        }

                        else if ( data instanceof ModuleTypeResponse ) {

                            for (final KmpPacket p : packets) {
                                AppLog.logInfo(TAG, p.toString());
                            }

                            ModuleTypeResponse mt = (ModuleTypeResponse)cp.command;

                            MeterDeviceFactory meterFactory = new MeterDeviceFactory();
                            // A null driver means the factory has no driver for this module type.
                            meter = meterFactory.createDriver(mt);

                            if ( meter == null ) {
                                notifyError(SetMeterRadioError.UnsupportedMeterType);
                                return;
                            }

                            // setMax is ignored when the channel count is below the current count
                            // of 2; e.g. 6 channels give max 6 and count 2, and requestRegisters
                            // then moves it to 3.
                            progress.setMax( meter.getChannelCount() );
                            progress.setCount(2);

                            requestRegisters( meter.registers );
                        }
                    }

                }
            };

            // Each batch gets its own thread, so listener callbacks and follow-up requests run off
            // the caller's thread.
            Thread a = new Thread(r);
            a.start();
        }

        @Override
        public void onError(ConnectionError error) {
            AppLog.logInfo(TAG, "Got KmpCommunicationEvent: " + error);
            notifyError(SetMeterRadioError.CommunicationProblem);
        }
    }
}
