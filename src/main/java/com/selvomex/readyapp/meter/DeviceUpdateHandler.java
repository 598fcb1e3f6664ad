/*
 * Drives a file update on a meter over a KmpConnection. startSession and endSession send the
 * settings' fromValidation and toValidation register commands through writeRegisters, while upload
 * and uploadEncrypted derive a key and build a MessageFrame before handing off to uploadFile.
 * uploadFile sends a nonce-authenticated FilePrepareUpload, streams the file as FileWrite blocks
 * in batches, asks the meter to verify it and, unless data encryption is enabled, sends an
 * authenticated FileExecuteProgramming and may reset the connection. Every send goes through
 * sendKmpCommand or sendKmpCommandsWithListener, which apply the timeout armed by startTimer and
 * draw on the shared retryCount budget.
 */
package com.selvomex.readyapp.meter;

import com.selvomex.readyapp.AppConfig;
import com.selvomex.readyapp.connection.ConnectionError;
import com.selvomex.readyapp.connection.KmpCommunicationDevice;
import com.selvomex.readyapp.connection.KmpConnection;
import com.selvomex.readyapp.error.ConfigurationException;
import com.selvomex.readyapp.error.WrappedException;

import app.util.AppLog;
import meter.base.ByteConverter;
import meter.base.ByteStringDecoder;
import app.crypto.BlockCipher;
import app.meter.identity.RequestBuilder;
import app.session.command.AuthenticateCommand;
import app.session.command.AuthenticateResponse;
import app.session.command.FileExecuteProgrammingCommand;
import app.session.command.FileExecuteProgrammingResponse;
import app.session.command.FilePrepareUploadCommand;
import app.session.command.FilePrepareUploadResponse;
import app.session.command.FileVerifyDataCommand;
import app.session.command.FileVerifyDataResponse;
import app.session.command.FileWriteCommand;
import app.session.command.FileWriteResponse;
import app.session.command.GetNonceCommand;
import app.session.command.GetNonceResponse;
import app.session.command.KeyType;
import app.session.command.UpdateTarget;
import app.telegram.model.KmpCommand;
import app.telegram.model.KmpLinkLayer;
import app.telegram.model.KmpPacket;
import f.b.b.crypto.PackitHelper;
import f.b.b.crypto.dto.PackitCommandDto;
import f.b.b.crypto.dto.PackitCommandsDto;
import f.b.b.crypto.dto.PackitFileDto;
import f.b.b.crypto.dto.PackitKeyDto;
import com.google.common.collect.Lists;

import lombok.SneakyThrows;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * This class controls the whole update process, when writing a file to a meter.
 */
public class DeviceUpdateHandler implements KmpSession {

    private static String TAG = DeviceUpdateHandler.class.getSimpleName();
    /**
     * Thirty minutes: once startTimer has run, checkTimeout fails any send that begins more than
     * 1,800,000 ms later.
     */
    private static final long TIMEOUT_MS = 1800000L;
    private static final int FILE_VERSION_ONE = 1;
    /**
     * Attempts allowed within a single send call before its WrappedException is rethrown.
     */
    private static final int maxRetries = 3;
    /**
     * Cap on retryCount, which counts retries across every send call and every failed batch of one
     * upload, so many small failures can end the upload before any single call runs out of its own
     * attempts.
     */
    private static final int maxTotalRetries = 30;
    /**
     * Supplies the file data, block size, downloading party id, file type and the register command
     * groups used by startSession and endSession.
     */
    private PackitFileDto settings;
    private BlockCipher crypto;
    /**
     * Reset to zero at the start of each uploadFile; writeRegisters does not reset it, so retries
     * there add to whatever count the last upload left.
     */
    private int retryCount;
    /**
     * While null, checkTimeout never throws; in this class only startTimer() sets it.
     */
    protected Long startTimeMillis = null;
    private KmpConnection connection;
    /**
     * When true, uploadFile resets the connection and waits after the programming step;
     * setResetConnection changes it.
     */
    private boolean resetConnection = true;

    public DeviceUpdateHandler(KmpConnection connection,
                        BlockCipher crypto,
                        PackitFileDto settings, DeviceRepository deviceRepository
    ) {
        this.connection = connection;
        this.crypto = crypto;
        this.settings = settings;
    }

    /**
     * Each call restarts the limit from the current time.
     */
    @Override
    public void startTimer() {
        startTimeMillis = System.currentTimeMillis();
    }

    /**
     * Connects if needed, then sends the toValidation groups; the result is writeRegisters'
     * verdict, which is true when there are no commands.
     */
    @Override
    public boolean endSession(KmpCommunicationDevice connectedDevice, int moduleAdr) throws ConfigurationException, WrappedException {
        ensureConnected(connectedDevice);

        AppLog.logDebug(TAG, String.format(Locale.getDefault(), "Running to validation on moduleAdr.: %d on device: %s", moduleAdr, connectedDevice.serialNumber));

        return writeRegisters(moduleAdr, settings.toValidation);
    }

    @Override
    public void setResetConnection(boolean resetConnection){
        this.resetConnection = resetConnection;
    }

    /**
     * Same flow as endSession but with the fromValidation groups.
     */
    @Override
    public boolean startSession(KmpCommunicationDevice connectedDevice, int moduleAdr) throws ConfigurationException, WrappedException {
        ensureConnected(connectedDevice);

        AppLog.logDebug(TAG, String.format(Locale.getDefault(), "Running from validation on moduleAdr.: %d on device: %s", moduleAdr, connectedDevice.serialNumber));

        return writeRegisters(moduleAdr, settings.fromValidation);
    }

    private void checkTimeout() throws ConfigurationException {
        // With a start of 1,000 ms the check passes at 1,801,000 and throws from 1,801,001 on; it
        // runs only when a send call begins, so a batch already in progress is not cut short.
        if (startTimeMillis != null && (startTimeMillis + TIMEOUT_MS  < System.currentTimeMillis())) {
            throw new ConfigurationException(String.format(Locale.getDefault(), "Update timeout, not finished within the allotted time period: %d ms", TIMEOUT_MS));
        }
    }

    /**
     * Plain upload: the key comes straight from the device's stored encryption key, with the data
     * encryption key type.
     */
    @Override
    public void upload(KmpCommunicationDevice connectedDevice, int moduleAdr, ProgressCallback progressListener) {
        // Any fileType other than "Configuration" (case ignored), including null, selects
        // Firmware; UpdateTarget here is the imported app.session.command type, since a
        // single-type import shadows this package's own UpdateTarget class.
        UpdateTarget target = (settings.fileType == null || !settings.fileType.equalsIgnoreCase("Configuration"))
                ? UpdateTarget.Firmware : UpdateTarget.Configuration;

        KeyType keyType = KeyType.DataEncryptionKey;
        byte[] keyIV = new byte[16]; //Array of zeroes

        // downloadingPartyId is read as hexadecimal, so "1A2B" gives 6699; a non-hex value throws
        // NumberFormatException before anything is sent.
        int serialNumber = Integer.parseInt(settings.downloadingPartyId, 16);
        // Only the last 16 bytes of the decoded device key are kept, so a longer key loses its
        // leading bytes.
        byte[] key = ByteConverter.lastBytes(ByteStringDecoder.decode(connectedDevice.encryptionKey), 16);

        MessageFrame dataFrame = new MessageFrame(moduleAdr, target, keyType, key, serialNumber, keyIV);

        uploadFile(connectedDevice, dataFrame, progressListener);
    }

    /**
     * Encrypted upload: the packit key and the exe MAC are each decrypted with the device's
     * encryption key and their own IV; the first gives the frame key, the second the frame IV.
     */
    @Override
    public void uploadEncrypted(KmpCommunicationDevice connectedDevice, int moduleAdr, PackitKeyDto packitKeyDto, ProgressCallback progressListener) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // The default is reversed from upload: only fileType "Software" (case ignored) selects
        // Firmware, and null or anything else selects Configuration.
        UpdateTarget target = (settings.fileType == null || !settings.fileType.equalsIgnoreCase("Software"))
                ? UpdateTarget.Configuration : UpdateTarget.Firmware;

        KeyType keyType = KeyType.GeneralPurposeKey1;

        byte[] decryptedKey = crypto.decrypt(ByteStringDecoder.decode(packitKeyDto.key),
                ByteStringDecoder.decode(connectedDevice.encryptionKey),
                ByteStringDecoder.decode(packitKeyDto.keyIv));

        byte[] keyIV = crypto.decrypt(ByteStringDecoder.decode(packitKeyDto.exeMac),
                ByteStringDecoder.decode(connectedDevice.encryptionKey),
                ByteStringDecoder.decode(packitKeyDto.exeMacIv));

        int serialNumber = Integer.parseInt(settings.downloadingPartyId, 16);

        // As in upload, only the trailing 16 bytes of the decrypted key are used.
        byte[] key = ByteConverter.lastBytes(decryptedKey, 16);

        MessageFrame dataFrame = new MessageFrame(moduleAdr, target, keyType, key, serialNumber, keyIV);
        uploadFile(connectedDevice, dataFrame, progressListener);
    }

    @SneakyThrows
    private void uploadFile(KmpCommunicationDevice connectedDevice, MessageFrame dataFrame, ProgressCallback mListener) {

            ensureConnected(connectedDevice);
            // Starts the shared retry budget fresh for this upload.
            retryCount = 0;
            byte[] wholeFile = ByteStringDecoder.decode(settings.file);
            int fileSize = wholeFile.length;
            // Rounded up so a partial last block is still sent: 1000 bytes with blockSize 256 give
            // 4 blocks.
            int blockCount = (int) Math.ceil((double) fileSize / settings.blockSize);

            // Reports zero of blockCount before any traffic; a null listener is allowed.
            if (mListener != null) {
                mListener.onProgress(0, blockCount);
            }

            final short infoValueSuccess = 0;
            final int maxFileWriteRetries = 3;

            AppLog.logInfo(TAG, "Sending FilePrepareUpload");
                // The nonce returned here feeds the AuthenticateCommand that wraps
                // FilePrepareUpload, so GetNonce has to be sent first.
                RequestBuilder rbGetNonce = new RequestBuilder(new GetNonceCommand(dataFrame.payload));
                rbGetNonce.withAltSerial(dataFrame.messageId, connection.nextSendSequence());
                KmpLinkLayer linkLayerGetNonce = rbGetNonce.build();

                GetNonceResponse rspGetNonce = this.sendKmpCommand(connectedDevice, linkLayerGetNonce);

                FilePrepareUploadCommand cmdFilePrepareUpload = new FilePrepareUploadCommand(FILE_VERSION_ONE, dataFrame.length, dataFrame.header, fileSize, (short) settings.blockSize.intValue());
                RequestBuilder rbFile = new RequestBuilder(new AuthenticateCommand(dataFrame.payload, rspGetNonce.nonce, dataFrame.data, cmdFilePrepareUpload));
                rbFile.withAltSerial(dataFrame.messageId, connection.nextSendSequence());
                KmpLinkLayer linkLayerFilePrepareUpload = rbFile.build();

                // sendKmpCommand unwraps the AuthenticateResponse, so this is the embedded
                // FilePrepareUpload response.
                FilePrepareUploadResponse rsp = this.sendKmpCommand(connectedDevice, linkLayerFilePrepareUpload);

                // A non-zero info aborts before any file data is sent.
                if (rsp.info != infoValueSuccess) {
                    AppLog.logVerbose(TAG, "FilePrepareUploadRequest failed, infoValue: " + rsp.info);
                    throw new ConfigurationException("FilePrepareUploadRequest failed, infoValue: " + rsp.info);
                }


                List<KmpLinkLayer> kmpLinkLayers = new ArrayList<>();
                AppLog.logInfo(TAG, "Starting sending FileWriteRequest (stream): Total blocks=" + blockCount);

                // All FileWrite requests are built up front, each taking the next send sequence
                // number in block order; retries below resend these same built requests.
                for (int blockNr = 0; blockNr < blockCount; blockNr++) {
                    // Bytes left after earlier blocks, capped at blockSize: with 1000 bytes and
                    // size 256, block 3 starts at 768 and holds 232 bytes.
                    int bytesInBlock = Math.min(settings.blockSize, wholeFile.length - settings.blockSize * blockNr);
                    byte[] buf = new byte[bytesInBlock];
                    System.arraycopy(wholeFile, settings.blockSize * blockNr, buf, 0, bytesInBlock);
                    FileWriteCommand commandFileWrite = new FileWriteCommand(FILE_VERSION_ONE, (short) blockNr, buf);

                    RequestBuilder rbFileWrite = new RequestBuilder(commandFileWrite);
                    rbFileWrite.withAltSerial(dataFrame.messageId, connection.nextSendSequence());
                    KmpLinkLayer linkLayerFileWrite = rbFileWrite.build();
                    kmpLinkLayers.add(linkLayerFileWrite);
                }

                // A non-positive AppConfig.maxDevicesPerSession gives one batch with every
                // request; otherwise, for example, 10 requests with size 4 split into batches of
                // 4, 4 and 2.
                int partitionSize = AppConfig.maxDevicesPerSession <= 0 ? kmpLinkLayers.size() : AppConfig.maxDevicesPerSession;
                List<List<KmpLinkLayer>> partitions = Lists.partition(kmpLinkLayers, partitionSize);

                AppLog.logInfo(TAG, "Split FileWriteRequests into partitions. PartitionSize=" + AppConfig.maxDevicesPerSession + " Partitions=" + partitions.size());

                // Gets the batch count here and the current batch index through
                // setCurrentPartition, and is the listener handed to each batch send.
                PartitionedProgressCallback partitionedProgressCallback =
                        new PartitionedProgressCallback(mListener, partitions.size());

                for (int partitionId = 0; partitionId < partitions.size(); partitionId++) {

                    partitionedProgressCallback.setCurrentPartition(partitionId);

                    // Keep trying to send this partition
                    boolean sendingCompleted = false;
                    // Failures of this batch; the third one ends the upload, as does retryCount
                    // reaching maxTotalRetries.
                    int nrFails = 0;
                    while (!sendingCompleted) {
                        ConfigurationException exceptionToThrowLater = null;
                        // Counts successful responses, so at a failure it equals the index of the
                        // failing request within the batch.
                        int requestId = 0;

                        List<KmpPacket> rspFWList = this.sendKmpCommandsWithListener(connectedDevice, partitions.get(partitionId), partitionedProgressCallback);
                        for (KmpPacket pForFWList : rspFWList) {
                            FileWriteResponse rspFW = (FileWriteResponse) pForFWList.command;
                            // A packet without a command is reported as a NACK; either kind of
                            // failure stops scanning the batch at the first bad response.
                            if (rspFW == null) {
                                AppLog.logVerbose(TAG, "FileWriteRequest failed, KMP NACK received: partitionId=" + partitionId + " requestId=" + requestId);
                                exceptionToThrowLater = new ConfigurationException("FileWriteRequest failed, KMP NACK received, partitionId=" + partitionId + ", requestId=" + requestId);
                                break;
                            } else if (rspFW.info != infoValueSuccess) {
                                AppLog.logVerbose(TAG, "FileWriteRequest failed: infoValue=" + rspFW.info + " partitionId=" + partitionId + " requestId=" + requestId);
                                exceptionToThrowLater = new ConfigurationException("FileWriteRequest failed, infoValue: " + rspFW.info + ", partitionId: " + partitionId + ", requestId: " + requestId);
                                break;
                            } else {
                                requestId++;
                            }
                        }

                        if (exceptionToThrowLater != null) {
                            nrFails++;
                            // Short-circuit: the failure that reaches maxFileWriteRetries throws
                            // without bumping retryCount; earlier failures increment it and the
                            // whole batch is resent, including requests that already succeeded.
                            if (nrFails == maxFileWriteRetries || ++retryCount == maxTotalRetries) {
                                AppLog.logVerbose(TAG, "No more retries: " + exceptionToThrowLater);
                                throw exceptionToThrowLater;
                            }
                        } else {
                            sendingCompleted = true;
                        }
                    }
                }

                // Make the meter check the written file
                AppLog.logInfo(TAG, "Sending FileVerifyData");
                // Sent only once every batch has succeeded; a non-zero info aborts with
                // ConfigurationException.
                RequestBuilder rbFileVerify = new RequestBuilder(new FileVerifyDataCommand(FILE_VERSION_ONE));
                rbFileVerify.withAltSerial(dataFrame.messageId, connection.nextSendSequence());
                KmpLinkLayer linkLayerVerify = rbFileVerify.build();
                FileVerifyDataResponse rspFileVerify = this.sendKmpCommand(connectedDevice, linkLayerVerify);

                if (rspFileVerify.info != infoValueSuccess)
                {
                    AppLog.logVerbose(TAG, "FileVerifyDataRequest failed, infoValue: " + rspFileVerify.info);
                    throw new ConfigurationException("FileVerifyDataRequest failed, infoValue: " + rspFileVerify.info);
                }

                // With data encryption enabled the upload ends after verification, so neither
                // FileExecuteProgramming nor the connection reset takes place.
                if (AppConfig.enableDataEncryption){
                    AppLog.logInfo(TAG, "FileExecuteProgramming skipped!");
                    return;
                }

                AppLog.logInfo(TAG, "Sending FileExecuteProgramming");
                // A fresh nonce is fetched because the execute command is authenticated in the
                // same way as FilePrepareUpload.
                RequestBuilder rbGetNonce2 = new RequestBuilder(new GetNonceCommand(dataFrame.payload));
                rbGetNonce2.withAltSerial(dataFrame.messageId, connection.nextSendSequence());
                KmpLinkLayer linkLayerGetNonce2 = rbGetNonce2.build();

                GetNonceResponse rspGetNonce2 = this.sendKmpCommand(connectedDevice, linkLayerGetNonce2);

                FileExecuteProgrammingCommand cmdFileExecuteProgramming = new FileExecuteProgrammingCommand(FILE_VERSION_ONE, dataFrame.length, dataFrame.header, dataFrame.checksum);

                FileExecuteProgrammingResponse rspProgrammingResponse = null;
                boolean errorOccurred = false;

                // A WrappedException that outlasts sendKmpCommand's retries is logged and
                // swallowed here; a ConfigurationException, such as a rejected
                // AuthenticateResponse, still propagates.
                try {
                    AppLog.logInfo(TAG, "Sending AuthenticateRequest");
                    RequestBuilder rbFileExecuteProgramming = new RequestBuilder(new AuthenticateCommand(dataFrame.payload, rspGetNonce2.nonce, dataFrame.data, cmdFileExecuteProgramming));
                    rbFileExecuteProgramming.withAltSerial(dataFrame.messageId, connection.nextSendSequence());
                    KmpLinkLayer linkLayerExecuteProgramming = rbFileExecuteProgramming.build();
                    rspProgrammingResponse = this.sendKmpCommand(connectedDevice, linkLayerExecuteProgramming);
                } catch (WrappedException e) {
                    AppLog.logError(TAG, "FileExecuteProgrammingRequest failed", e);
                    errorOccurred = true;
                }

                // A non-zero info is logged without throwing.
                if (!errorOccurred) {
                    if (rspProgrammingResponse.info != infoValueSuccess)
                    {
                        AppLog.logVerbose(TAG, "FileExecuteProgrammingRequest failed, infoValue: " + rspProgrammingResponse.info);
                    }
                }

                // Resets the connection and then sleeps resetDelaySeconds seconds, for example 5
                // gives 5000 ms.
                if(resetConnection) {
                    AppLog.logInfo(TAG, "FileExecuteProgrammingRequest succeeded - resetting connection");
                    connection.reset();
                    Thread.sleep(AppConfig.resetDelaySeconds * 1000);
                }
    }

    /**
     * Sends every command of the given groups in one batch and lets PackitHelper.validateResponses
     * decide the result; null or empty input counts as success without contacting the meter.
     */
    @Override
    public boolean writeRegisters(int moduleAdr, List<PackitCommandsDto> packitCommands) throws ConfigurationException, WrappedException {
        AppLog.logInfo(TAG, "validatePackitCommands: moduleAddress=" + moduleAdr + " Cmds: " + packitCommands);

        if (packitCommands == null || packitCommands.size() == 0) {
            return true;
        }

        // Requests carry moduleAdr as their alt serial and consume send sequence numbers in
        // group-then-command order.
        List<PackitHelper.Command2> commands = buildRequests(packitCommands, moduleAdr);
        List<KmpLinkLayer> requests = PackitHelper.extractRequests(commands);
        // A null device means failed attempts are retried without reconnecting.
        List<KmpPacket> responses = sendKmpCommands(null, requests);

        return PackitHelper.validateResponses(commands, responses);
    }

    /**
     * Flattens the groups into one ordered list, tagging each request with its sequence byte, its
     * source command, and its group's topicId and description.
     */
    private List<PackitHelper.Command2> buildRequests(List<PackitCommandsDto> groups, int moduleAdr) {
        List<PackitHelper.Command2> commands = new ArrayList<>();

        for (PackitCommandsDto image : groups) {
            for (PackitCommandDto command : image.commands) {

                // Read per command, so each request takes the next send sequence number.
                byte sendSequence = connection.nextSendSequence();
                RequestBuilder requestBuilder = new RequestBuilder(command.request);
                requestBuilder.withAltSerial(moduleAdr, sendSequence);

                KmpLinkLayer request = requestBuilder.build();
                String upgradeTopic = image.topicId;
                String upgradeVersion = image.description;
                commands.add(new PackitHelper.Command2(request, sendSequence, command, upgradeTopic, upgradeVersion));
            }
        }

        return commands;
    }

    /**
     * Opens a session only when the connection reports the device unavailable, so it can be called
     * before each step without reopening a live session.
     */
    private void ensureConnected(KmpCommunicationDevice device) {
        if (!connection.isDeviceAvailable(device)) {
            AppLog.logInfo(TAG, "Not connected to meter, initiating connection");
            connection.openSessionFor(300, device);
        } else {
            AppLog.logInfo(TAG, "Already connected to meter, not initiating connection");
        }
    }

    /**
     * Batch send without a progress listener.
     */
    private List<KmpPacket> sendKmpCommands(KmpCommunicationDevice device, List<KmpLinkLayer> requests) throws ConfigurationException, WrappedException {
        return sendKmpCommandsWithListener(device, requests, null);
    }

    /**
     * Sends the whole list in one call with the connection's default timeout and returns exactly
     * one response per request.
     */
    private List<KmpPacket> sendKmpCommandsWithListener(KmpCommunicationDevice device, List<KmpLinkLayer> requests,
                                                        ProgressCallback mListener) throws ConfigurationException, WrappedException {
        checkTimeout();

        // Attempts for this call only; retryCount keeps counting across calls.
        int reconnectRetries = 0;
        while (true) {
            try {
                List<KmpPacket> responses = connection.sendCommandsWithProgress(connection.getDefaultTimeoutSec(), requests, mListener);

                // A missing or short list raises ConfigurationException, which the catch below
                // does not handle, so it is not retried.
                if (responses == null || responses.size() != requests.size()) {
                    AppLog.logVerbose(TAG, "Invalid KmpResponse list is null or has wrong size");
                    throw new ConfigurationException("Invalid KmpResponse list is null or has wrong size");
                }

                return responses;
            } catch (WrappedException wrappedException) {
                AppLog.logVerbose(TAG, "KmpCommunicationException when sending KMP command to meter: " + wrappedException.cause);
                // Missing converter or optical eye connections are not retried; they become a
                // ConfigurationException at once.
                if (wrappedException.cause == ConnectionError.NoConverterConnection ||
                        wrappedException.cause == ConnectionError.NoOpticalEyeConnection
                ) {
                    throw new ConfigurationException("KmpCommunicationException: " + wrappedException.cause);
                }

                // Short-circuit: the third failure rethrows without touching retryCount; on the
                // first and second failures retryCount is increased, and reaching maxTotalRetries
                // also rethrows.
                if (++reconnectRetries == maxRetries || (++retryCount == maxTotalRetries)) {
                    throw wrappedException;
                }

                // Try reconnect before retry
                if (device != null) {
                    ensureConnected(device);
                }
            }
        }
    }

    /**
     * Single-request variant with a fixed 45-second timeout; the result type is whatever the
     * caller assigns it to through an unchecked cast, so a mismatched response type shows up as
     * ClassCastException at the call site.
     */
    private <T extends KmpCommand> T sendKmpCommand(KmpCommunicationDevice device, KmpLinkLayer request) throws ConfigurationException, WrappedException {
        final int defaultTimeout = 45;
        checkTimeout();
        int reconnectRetries = 0;
        while (true) {
            try {

                KmpPacket response = connection.sendCommandsWithProgress(defaultTimeout, java.util.Collections.singletonList(request), null).get(0);

                // A null packet or command fails without retry; an AuthenticateResponse is
                // replaced by its embedded response once its info has been checked.
                if (response == null || response.command == null) {
                    AppLog.logVerbose(TAG, "KmpResponse is null");
                    throw new ConfigurationException("Invalid KmpResponse - it is null");
                }

                // Special handling for authenticated responses as they wrap an inner KMP response
                @SuppressWarnings("unchecked")
                T t = (T) ((response.command instanceof AuthenticateResponse) ? handleAuthenticatedResponse(response) : response.command);
                return t;

            } catch (WrappedException wrappedException) {
                AppLog.logVerbose(TAG, "KmpCommunicationException when sending KMP command to meter: " + wrappedException.cause);
                if (wrappedException.cause == ConnectionError.NoConverterConnection ||
                        wrappedException.cause == ConnectionError.NoOpticalEyeConnection
                ) {
                    throw new ConfigurationException("KmpCommunicationException: " + wrappedException.cause);
                }

                if (++reconnectRetries == maxRetries || (++retryCount == maxTotalRetries)) {
                    throw wrappedException;
                }

                // Try reconnect before retry
                if (device != null) {
                    ensureConnected(device);
                }
            }
        }
    }

    // Checks AuthenticateResponse info value
    // Returns embedded KMP command from response
    private KmpCommand handleAuthenticatedResponse(KmpPacket response) throws ConfigurationException {
        KmpCommand kmpCommand = null;

        final int infoValueSuccess = 0;

        // Returns null only when the packet has no command, a case sendKmpCommand rejects before
        // calling here.
        if (response.command != null) {
            // Got a KMP response
            AuthenticateResponse authResp = (AuthenticateResponse) response.command;

            if (authResp.info != infoValueSuccess) {
                AppLog.logVerbose(TAG, "Error in AuthenticateResponse, infoValue: " + authResp.info);
                throw new ConfigurationException("Invalid AuthenticateResponse, infoValue: " + authResp.info);
            } else {
                if (authResp.embeddedResponse != null) {
                    kmpCommand = authResp.embeddedResponse;
                } else {
                    AppLog.logVerbose(TAG, "Error in AuthenticateResponse, embedded KMP command response is null");
                    throw new ConfigurationException("Invalid AuthenticateResponse, embedded KMP command response is null");
                }
            }
        }

        return kmpCommand;
    }
}
