/*
 * Synchronous helpers that talk to an MTU over a KmpConnection. Each builds a request with
 * RequestBuilder in default mode and sends it with the connection's default timeout. A packet that
 * is not an ack becomes WrappedException(KmpRequestFailed). readRegisters is the shared path for
 * register reads, and forceReadMtu wraps a forced reading in a bounded retry. @SneakyThrows lets
 * checked exceptions from the connection propagate without being declared.
 */
package com.selvomex.readyapp.installation.mtu;

import com.selvomex.meterdriver.kmp.commands.mtucommand.ErrorCode;
import com.selvomex.meterdriver.kmp.commands.mtucommand.ForceThreeWireReadingCommand;
import com.selvomex.meterdriver.kmp.commands.mtucommand.ForceThreeWireReadingResponse;
import com.selvomex.readyapp.connection.ConnectionError;
import com.selvomex.readyapp.connection.KmpConnection;
import com.selvomex.readyapp.error.MessageException;
import com.selvomex.readyapp.error.WrappedException;

import com.google.common.base.Stopwatch;

import app.util.AppLog;
import app.meter.identity.RequestBuilder;
import kmp.factory.RegisterIdsRequest;
import kmp.factory.RegisterListResponse;
import kmp.message.KmpRegister;
import kmp.message.RegisterId;
import app.telegram.model.KmpCommand;
import app.telegram.model.KmpLinkLayer;
import app.telegram.model.KmpPacket;

import lombok.SneakyThrows;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class MtuCommands {

    public static KmpRegister readVolume1(KmpConnection connection) {

        final List<RegisterId> registerIds = new ArrayList<>();
        registerIds.add(RegisterId.Volume1);

        // Returns the first register of the reply; an empty reply throws
        // IndexOutOfBoundsException.
        return readRegisters(connection, registerIds).get(0);
    }

    @SneakyThrows
    public static long readIntegrationCounter(KmpConnection connection) {

        final List<RegisterId> registerIds = new ArrayList<>();
        registerIds.add(RegisterId.NotifyIntegrationCounter);

        final List<KmpRegister> registers = readRegisters(connection, registerIds);
        final KmpRegister register = registers.get(0);

        AppLog.logInfo("MTUCommands", "Register read: "+register.toString());

        // Guards against a reply for a different register. The text is parsed as a decimal long,
        // so non-numeric text throws NumberFormatException.
        if (register.registerId == RegisterId.NotifyIntegrationCounter) {
            return Long.parseLong(register.getText());
        }

        throw new WrappedException(ConnectionError.KmpRequestFailed);
    }

    @SneakyThrows
    public static List<KmpRegister> readRegisters(KmpConnection connection, List<RegisterId> registerIds) {

        final RegisterIdsRequest registerIdsRequest = new RegisterIdsRequest(registerIds);

        final RequestBuilder builder = new RequestBuilder(registerIdsRequest);
        builder.withDefaultMode();
        final KmpLinkLayer linkLayer = builder.build();

        // Sends the request using the connection's default timeout. A non-ack packet is a failure
        // and returns no registers.
        final KmpPacket kmpPacket = connection.sendCommand(connection.getDefaultTimeoutSec(), linkLayer);

        if(kmpPacket.isAck()) {
            // The acknowledged reply is cast to RegisterListResponse; any other command type fails
            // with ClassCastException.
            RegisterListResponse registerListResponse = (RegisterListResponse) kmpPacket.command;
            return registerListResponse.registers;
        } else {
            AppLog.logInfo("MTUCommands", "Failed to get registers");
            throw new WrappedException(ConnectionError.KmpRequestFailed);
        }

    }

    @SneakyThrows
    public static String forceReadMtu(KmpConnection connection) throws MessageException {

        final ForceThreeWireReadingCommand forceThreeWireReadingCommand = new ForceThreeWireReadingCommand();

        // Reset at the top of each pass and stopped after the ack check, so loopTime covers
        // building, sending and waiting for one reply.
        final Stopwatch stopWatch = Stopwatch.createUnstarted();

        // Allows at most two attempts because the condition pre-decrements. After the first pass 2
        // becomes 1 and another pass runs; after the second it reaches 0 and the loop ends.
        int retryCount = 2;
        // Compared in milliseconds with loopTime. A NoDeviceError that took 9000 ms ends the loop
        // at once; one that took 3000 ms is retried if attempts remain.
        final long maxTime = 8000;

        long loopTime;
        ForceThreeWireReadingResponse forceThreeWireReadingResponse;
        do {

            stopWatch.reset();
            stopWatch.start();

            KmpLinkLayer linkLayer;
            try {

                final RequestBuilder builder = new RequestBuilder(forceThreeWireReadingCommand);
                builder.withDefaultMode();
                linkLayer = builder.build();

            } catch (Exception ex) {
                AppLog.logError("MTUCommands", "Failed to build LinkLayer", ex);
                throw new WrappedException(ConnectionError.KmpRequestFailed);
            }
            final KmpPacket kmpPacket = connection.sendCommand(connection.getDefaultTimeoutSec(), linkLayer);

            // A missing ack aborts at once without retrying; retries happen only for acknowledged
            // replies that are not DataReady.
            if (!kmpPacket.isAck()) {
                AppLog.logInfo("MTUCommands", "Failed to force reading");
                throw new WrappedException(ConnectionError.KmpRequestFailed);
            }

            stopWatch.stop();

            loopTime = stopWatch.elapsed(TimeUnit.MILLISECONDS);
            AppLog.logInfo("MTUCommands", "It took "+loopTime+"ms to force read MTU");

            forceThreeWireReadingResponse = (ForceThreeWireReadingResponse) kmpPacket.command;
            AppLog.logInfo("MTUCommands", "ForceThreeWireReadingResponse: "+forceThreeWireReadingResponse);

        // retry until data is ready, a slow NoDeviceError occurs or the retries are used up
        } while (forceThreeWireReadingResponse.error != ErrorCode.DataReady
                && (forceThreeWireReadingResponse.error != ErrorCode.NoDeviceError || loopTime <= maxTime)
                && --retryCount > 0);

        // Any error other than DataReady left after the loop, including a slow NoDeviceError, is
        // reported by its enum name in a MessageException.
        if (forceThreeWireReadingResponse.error == ErrorCode.DataReady) {
            return forceThreeWireReadingResponse.id;
        } else {
            throw new MessageException(forceThreeWireReadingResponse.error.name());
        }

    }

    /** The MTU's SyncID register. */
    public static int readSyncId(KmpConnection connection) {
        // Casts the single register's value to int; failures propagate as they do from
        // readRegisters.
        return (int) readRegisters(connection, Collections.singletonList(RegisterId.SyncID)).get(0).getValue();
    }

    /** Sends one MTU command; the acknowledged reply's command, or WrappedException(KmpRequestFailed). */
    @SneakyThrows
    public static KmpCommand request(KmpConnection connection, KmpCommand command) {
        final RequestBuilder builder = new RequestBuilder(command);
        builder.withDefaultMode();
        final KmpPacket kmpPacket = connection.sendCommand(connection.getDefaultTimeoutSec(), builder.build());
        // An acknowledged packet without a command also counts as a failure.
        if (!kmpPacket.isAck() || kmpPacket.command == null) {
            throw new WrappedException(ConnectionError.KmpRequestFailed);
        }
        return kmpPacket.command;
    }

}
