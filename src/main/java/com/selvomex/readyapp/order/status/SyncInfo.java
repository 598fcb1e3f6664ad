/*
 * Pairs one info byte with a sync id register. toString prints the byte as unsigned hex, so (byte)
 * -1 appears as FF.
 */
package com.selvomex.readyapp.order.status;

import kmp.message.KmpRegister;

public class SyncInfo extends StatusBase {

    public final byte info;

    public final KmpRegister syncIdRegister;

    public SyncInfo(byte info, KmpRegister syncIdRegister) {
        this.info = info;
        this.syncIdRegister = syncIdRegister;
    }

    @Override
    public String toString() {
        return String.format("Info: %X, SyncIdRegister: %s", info, syncIdRegister);
    }
}
