/*
 * Extends the eight-byte WMBusIdentity with a two-byte identity type, a two-byte extension and a
 * one-byte state. Together these make the 13-byte records of the identity-list reply.
 */
package com.selvomex.meterdriver.kmp.commands.gcdcommands;

import java.io.Serializable;
import app.telegram.model.KmpBuffer;

public class WMBusExtendedIdentity extends WMBusIdentity implements Serializable {

    public WMBusIdentityType identityType;
    public short extension;
    public WMBusIdentityState status;

    /**
     * count and timestamp are neither read nor written by read and write; they appear only in
     * toString.
     */
    public int count;
    public long timestamp;

    @Override
    public void write(KmpBuffer data) {

        super.write(data);

        // status must be set before writing, because status.convert() is called on it directly;
        // toString likewise calls name() on identityType and status.
        data.writeIntEnum(identityType);
        data.writeShort(extension);
        data.writeByte(status.convert());

    }

    @Override
    public void read(KmpBuffer data) throws Exception {
        data.ensureAvailable(13, "Not enough bytes for decode WMBusExtendedIdentity");

        super.read(data);

        identityType = WMBusIdentityType.get(data.readUnsignedShort());

        extension = data.readShort();

        status = WMBusIdentityState.fromValue(data.readByte());

    }

    @Override
    public String toString() {
        return super.toString() +
                " EXT: " +
                identityType.name() +
                ", " +
                extension +
                ", " +
                status.name() +
                ", " +
                count +
                ", " +
                timestamp;
    }
}
