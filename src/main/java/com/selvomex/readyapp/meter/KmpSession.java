/*
 * Defines a session with one meter address over a communication device: start it, write a list of
 * register commands, end it, or upload with a progress callback, optionally encrypted with a
 * public key. ProgressCallback adds a progress-out-of-max report to ProgressListener, and
 * PartitionedProgressCallback implements it to merge partitioned reports. The start, write and end
 * methods report success as booleans and can throw ConfigurationException or WrappedException. The
 * uploads return nothing and report only through the callback.
 */
package com.selvomex.readyapp.meter;

import com.selvomex.readyapp.connection.KmpCommunicationDevice;
import com.selvomex.readyapp.connection.ProgressListener;
import com.selvomex.readyapp.error.ConfigurationException;
import com.selvomex.readyapp.error.WrappedException;
import f.b.b.crypto.dto.PackitKeyDto;
import f.b.b.crypto.dto.PackitCommandsDto;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public interface KmpSession {

    interface ProgressCallback extends ProgressListener {
        void onProgress(int progress, int max);
    }

    boolean startSession(KmpCommunicationDevice kmpDevice, int address) throws ConfigurationException, WrappedException;

    boolean writeRegisters(int address, List<PackitCommandsDto> registers) throws ConfigurationException, WrappedException;

    boolean endSession(KmpCommunicationDevice kmpDevice, int address) throws ConfigurationException, WrappedException;

    void setResetConnection(boolean resetConnection);

    void upload(KmpCommunicationDevice kmpDevice, int address, ProgressCallback progressListener);

    void uploadEncrypted(KmpCommunicationDevice kmpDevice, int address, PackitKeyDto publicKey, ProgressCallback progressListener)
        throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException;

    void startTimer();

}
