/*
 * Version 3 extended address whose body is one control byte after the common header handled by the
 * base class. ctrl starts as the AccessFlags acknowledge code (1), so a new address reports
 * isAck() true until decodeBody replaces ctrl with the byte read.
 */
package kmp.message;

import app.telegram.model.KmpBuffer;

/**
 * Version 3 extended address carrying an access control byte
 */
public class Version3ExtendedAddress extends KmpExtendedAddress {

    public Version3ExtendedAddress(
            int sourceId
    ) {
        this();
        // Destination id and flags keep their zero defaults with this constructor.
        this.sourceId = sourceId;
    }

    public Version3ExtendedAddress(
            int sourceId,
            int destinationId,
            byte accessFlags
    ) {
        this();
        this.sourceId = sourceId;
        this.destinationId = destinationId;
        // The access flags fill the base header's flags byte; ctrl stays a separate byte with its
        // acknowledge default.
        this.flags = accessFlags;
    }

    public boolean isAck() {
        return ctrl == AccessFlags.ApplicationLayerAck.convert();
    }

    public byte ctrl = AccessFlags.ApplicationLayerAck.convert();

    public Version3ExtendedAddress() {
    }

    @Override
    public KmpVersion getVersion() {
        return KmpVersion.Version3;
    }

    @Override
    protected void decodeBody(KmpBuffer data) throws Exception {
        data.hasBytes(1);
        ctrl = data.readByte();
    }

    @Override
    protected void encodeBody(KmpBuffer data) {
        data.writeByte(ctrl);
    }

    @Override
    public String toString() {
        return String.format(
                "%s, Ctrl = %s, IsAck = %s",
                Version3ExtendedAddress.class.getSimpleName(),
                ctrl,
                isAck());
    }
}
