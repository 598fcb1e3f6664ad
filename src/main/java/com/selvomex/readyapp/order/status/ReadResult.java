/*
 * Carries the outcome of one read in one of two forms. The success form holds an output id, the
 * volume register wrapped for serialization and a sync id; the error form holds only a message,
 * with syncId -1. hasNoError tells the two forms apart by checking for a null error.
 */
package com.selvomex.readyapp.order.status;

import kmp.message.KmpRegister;
import kmp.message.SerializedRegister;

public class ReadResult extends StatusBase {

    public final String encodedOutputId;

    public final SerializedRegister volume1;

    public final String error;

    public final int syncId;

    public ReadResult(String encodedOutputId, KmpRegister volume1, int syncId) {
        this.encodedOutputId = encodedOutputId;
        this.volume1 = new SerializedRegister(volume1);
        this.error = null;
        this.syncId = syncId;
    }

    public boolean hasNoError(){
        return error == null;
    }

    public ReadResult(String error){
        this.encodedOutputId = null;
        this.volume1 = null;
        this.error = error;
        this.syncId = -1;
    }

    @Override
    public String toString() {
        return "EncodedOutputId: " + encodedOutputId + " Volume1: " + (volume1 != null ? volume1.register.toString() : "null")
                + " Error: " + error + " SyncId: " + syncId;
    }
}
