/*
 * Version 1 extended address whose body is one control byte following the common header that the
 * base class writes and reads. The control byte starts as the acknowledge code, so a newly built
 * address reports isAck() true until decodeBody replaces ctrl with the byte read from the buffer.
 */
package kmp.message;

import app.telegram.model.KmpBuffer;

/**
 * Version 1 extended address carrying an application layer control byte
 */
public class ApplicationLayerAckAddress extends KmpExtendedAddress {
    public ApplicationLayerAckAddress(
            int sourceId,
            int destinationId,
            byte accessFlags
    ) {
        this();
        this.sourceId = sourceId;
        this.destinationId = destinationId;
        // The access flags go into the base header's flags byte; ctrl is a separate byte and keeps
        // its acknowledge default here.
        this.flags = accessFlags;
    }

    public boolean isAck() {
        return ctrl == ApplicationLayerCtrl.ApplicationLayerAck.convert();
    }

    public byte ctrl = ApplicationLayerCtrl.ApplicationLayerAck.convert();

    public ApplicationLayerAckAddress() {
    }

    @Override
    public KmpVersion getVersion() {
        return KmpVersion.Version1;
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
                ApplicationLayerAckAddress.class.getSimpleName(),
                ctrl,
                isAck());
    }
}
