/*
 * Base register: on the wire a two-byte register id, then unit, length and scale bytes, then
 * length data bytes produced by the subclass. read and write handle the header and delegate the
 * value to decodeData and encodeData; decodeHeader reads the header alone. equals compares ids and
 * then complete encoded forms, and write rejects any subclass encoding whose byte count differs
 * from length.
 */
package kmp.message;

import java.util.Locale;
import kmp.error.KmpException;
import app.telegram.model.KmpBuffer;
import app.telegram.model.KmpPayload;
import lombok.SneakyThrows;

/**
 * Base of all KMP registers: register id, unit, length, scale and the encoded value.
 */
public abstract class KmpRegister implements KmpPayload {
    public RegisterId registerId;
    public Unit unit;
    public byte length;
    /**
     * setScale replaces null with a default scale, so this stays non-null.
     */
    private RegisterScale scale = new RegisterScale();

    protected abstract void decodeData(KmpBuffer data) throws Exception;

    public abstract void encodeData(KmpBuffer data);

    public abstract String getText();

    public void setScale(RegisterScale value) {
        scale = value != null ? value : new RegisterScale();
    }

    private void decodeRegisterId(KmpBuffer data) throws Exception {
        if (!data.hasBytes(2)) {
            throw new KmpException(("Failure in input data - Formatting data"));
        }
        registerId = data.readWordEnum(RegisterId.Volume1);
    }

    private void decodeUnitAndValue(KmpBuffer data) throws Exception {
        if (!data.hasBytes(3)) {
            throw new KmpException(("Failure in input data - Formatting data"));
        }
        unit = data.readEnum(Unit.A);
        length = data.readByte();
        getScale().read(data);
    }

    public RegisterScale getScale() {
        return scale;
    }


    @Override
    public void read(KmpBuffer data) throws Exception {
        if (data == null) {
            throw new IllegalArgumentException("data");
        }

        decodeRegisterId(data);
        decodeUnitAndValue(data);
        // The header must be decoded first because subclasses size their data from the length it
        // sets.
        decodeData(data);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        KmpRegister that = o instanceof KmpRegister ? (KmpRegister)o : null;

        if (that == null) {
            return false;
        }

        if (registerId != that.registerId) {
            return false;
        }

        // Equality compares complete serialised forms, so unit, length, scale and value must match
        // as well as the id.
        KmpBuffer a = new KmpBuffer();
        KmpBuffer b = new KmpBuffer();

        try {
            this.write(a);
            that.write(b);
        } catch (Exception e) {
            // A register whose write fails, for instance because its data size differs from
            // length, compares unequal.
            return false;
        }

        return a.equals(b);
    }

    @Override
    public int hashCode() {
        KmpBuffer hashData = new KmpBuffer();

        try {
            // Only the value bytes are encoded here; the header fields join the product below.
            encodeData(hashData);
        } catch (Exception e) {
            // encodeData may throw a KmpException without declaring it; only that one is ignored
            if (!(e instanceof KmpException)) {
                throw e;
            }
        }

        // Any zero factor, such as unit NoUnit (code 0) or length 0, makes the hash 0.
        return registerId.convert() * hashData.hashCode() * length * getScale().hashCode() * unit.convert();
    }

    @Override
    public String toString() {
        return String.format(
                Locale.getDefault(), "KmpRegister: %s(%d), \tUnit = %s, \tValue = %s",
                registerId, registerId.convert(), unit, getText());
    }

    public long getValue() {
        KmpBuffer data = new KmpBuffer();
        encodeData(data);

        // Encodes the value and reads length bytes back from that fresh buffer, so the result is
        // those bytes as readNumber interprets them.
        return data.readNumber(length);
    }

    /**
     * Reads only the id, unit, length and scale, leaving the data bytes unread in the buffer.
     */
    public void decodeHeader(KmpBuffer data) throws Exception {

        if (data == null) {
            throw new IllegalArgumentException("data");
        }

        decodeRegisterId(data);
        decodeUnitAndValue(data);
    }

    @Override
    @SneakyThrows
    public void write(KmpBuffer data) {

        if (data == null) {
            throw new IllegalArgumentException("data");
        }

        data.writeWordEnum(registerId);
        data.writeEnum(unit);
        data.writeByte(length);
        getScale().write(data);

        // Measures what encodeData adds: with length 4 and a three-character StringRegister value,
        // 3 bytes are written and the KmpException below escapes through @SneakyThrows.
        int position = data.getPosition();
        encodeData(data);
        int dataBytes = data.getPosition() - position;

        if (dataBytes != length) {
            throw new KmpException(String.format(
                    "encode failed. Expected %s bytes but was %s", length, dataBytes
            ));
        }
    }
}
