/*
 * Common framing for extended addresses: write emits the 0xFE marker, the subclass version, source
 * and destination ids and a flags byte, then calls encodeBody; read checks the marker and that the
 * version equals getVersion() before reading the same fields and calling decodeBody. Subclasses
 * supply only the version and body, and both directions keep the same field order.
 */
package kmp.message;

import kmp.error.KmpException;
import app.telegram.model.KmpBuffer;
import app.telegram.model.KmpPayload;

/**
 * Extended KMP address, marked by 0xFE in the address field
 */
public abstract class KmpExtendedAddress implements KmpPayload {

    public byte flags;
    public int sourceId;
    public int destinationId;


    public abstract KmpVersion getVersion();

    @Override
    public void write(KmpBuffer data) {
        data.writeByte((byte)0xFE);
        data.writeEnum(getVersion());

        data.writeInt(sourceId);
        data.writeInt(destinationId);

        data.writeByte(flags);

        encodeBody(data);
    }

    @Override
    public void read(KmpBuffer data) throws Exception {

        if (!data.hasBytes(7)) {
            throw new KmpException("Failure in input data");
        }

        byte address = data.readByte();

        // Input without the 0xFE marker is rejected before any further bytes are consumed.
        if (address != (byte)0xFE) {
            throw new KmpException(
                    String.format("An extended KMP address requires address field to contain %d but was %d", (byte)0xFE, address)
            );
        }

        KmpVersion version = data.readEnum(KmpVersion.Version1);
        // A header carrying another version fails, e.g. a Version3 address cannot read a Version1
        // header.
        if (version != getVersion()) {
            throw new KmpException("Failure in input data");
        }
        sourceId = data.readInt();
        destinationId = data.readInt();

        flags = data.readByte();

        decodeBody(data);
    }

    protected abstract void encodeBody(KmpBuffer data);
    protected abstract void decodeBody(KmpBuffer data) throws Exception;
}
