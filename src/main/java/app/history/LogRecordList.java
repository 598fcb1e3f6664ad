/*
 * Turns a payload into a list of LogRecords and back. The payload is one register header (2-byte
 * id, unit, length and format bytes) followed by raw values of that length, packed back to back.
 * readPayload rebuilds a full register encoding for each value and hands it to RegisterFactory.
 * writePayload takes the header from the first record and then writes every value. Records are
 * numbered from 1 in the order they were read.
 */
package app.history;

import app.telegram.model.CommandId;
import app.telegram.model.CommandWithByteId;
import app.telegram.model.KmpBuffer;
import kmp.factory.RegisterFactory;
import kmp.message.KmpRegister;
import meter.base.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The log record list holds a number of log records of the same register type.
 */
public class LogRecordList extends CommandWithByteId {

    /**
     * The list of log records.
     */
    public List<LogRecord> logRecords;

    public LogRecordList(CommandId commandId) {
        super(commandId);
    }

    @Override
    protected void readPayload(KmpBuffer kmpBuffer) throws Exception {

        if (kmpBuffer == null) {
            throw new IllegalArgumentException("data");
        }

        int tmp;

        // Read metadata
        short registerId = kmpBuffer.readShort();
        byte unit = kmpBuffer.readByte();
        byte length = kmpBuffer.readByte();
        byte format = kmpBuffer.readByte();

        // Setup byte array used to create registers and use this register to parse kmpBuffer
        tmp = 0;
        // Holds the 5 header bytes followed by one value. The header is filled once, and each loop
        // pass overwrites only the value bytes from offset 5. The register id goes in high byte
        // first.
        byte[] registerBytes = new byte[5 + length];
        registerBytes[tmp++] = (byte) (registerId >> 8);
        registerBytes[tmp++] = (byte) (registerId & 0xff);
        registerBytes[tmp++] = unit;
        registerBytes[tmp++] = length;
        registerBytes[tmp++] = format;
        this.logRecords = new ArrayList<>();

        // Counts the whole values left in the buffer. For example, 12 remaining bytes with a
        // length of 4 give 3 records, and any leftover bytes shorter than one value are never
        // read.
        int size = kmpBuffer.remaining() / length;
        for (int i = 0; i < size; i++) {
            // Copy register value into local register buffer
            System.arraycopy(kmpBuffer.readBytes(length), 0, registerBytes, 5, length);
            // Builds a new buffer over the shared array on every pass, so parsing always starts at
            // the header bytes. The factory picks the register from the buffer, and read then
            // fills it from that same buffer.
            KmpBuffer localBuffer = new KmpBuffer(registerBytes);
            KmpRegister kmpRegister = RegisterFactory.parseRegister(localBuffer);
            kmpRegister.read(localBuffer);
            // Indexes start at 1, so the first value read gets recordIndex 1.
            this.logRecords.add(new LogRecord(kmpRegister, i + 1));
        }
    }

    @Override
    protected void writePayload(KmpBuffer kmpBuffer) {

        if (kmpBuffer == null) {
            throw new IllegalArgumentException("data");
        }
        // A null or empty list writes no bytes, not even a header.
        if (this.logRecords != null && this.logRecords.size() > 0) {
            // Unit, length and scale come from the first record only, while each value below is
            // written with its own record's length.
            kmpBuffer.writeUnsignedShort(this.logRecords.get(0).register.registerId.convert());
            kmpBuffer.writeByte(this.logRecords.get(0).register.unit.convert());
            kmpBuffer.writeByteChecked(this.logRecords.get(0).register.length);
            // The scale fills the position that readPayload reads as the format byte.
            this.logRecords.get(0).register.getScale().write(kmpBuffer);
            for (LogRecord logRecord : this.logRecords) {
                kmpBuffer.writeLong(logRecord.register.getValue(), logRecord.register.length);
            }
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(String.format("%s%S", super.toString(), StringUtil.NEW_LINE));
        if (this.logRecords != null && this.logRecords.size() > 0) {
            sb.append(StringUtil.NEW_LINE);
            sb.append(String.format("LogRecords:%s", StringUtil.NEW_LINE));
            for (LogRecord log : this.logRecords) {
                sb.append(String.format(Locale.getDefault(), "%s, RecordIndex = %d%s",
                        log.register.toString(), log.recordIndex, StringUtil.NEW_LINE));
            }
        } else {
            sb.append(StringUtil.NEW_LINE);
            sb.append("No log records in list");
        }
        return sb.toString();
    }
}
