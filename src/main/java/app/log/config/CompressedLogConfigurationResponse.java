/*
 * Parses and writes the reply that describes one logger's configuration. After checking the
 * GetLogConfiguration sub-command, the payload holds the logger type and two due dates, each a
 * format byte plus 2 bytes. Then come a format byte and value for the maximum interval records, a
 * format byte and value for the interval, a 2-byte depth and a count byte. A list of 2-byte
 * register ids follows. writePayload emits the fields in the same order, starting with the
 * sub-command byte.
 */
package app.log.config;

import app.telegram.model.CommandId;
import app.telegram.model.CommandWithByteId;
import app.telegram.model.KmpBuffer;
import kmp.message.RegisterId;
import meter.base.ByteFormat;
import meter.base.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CompressedLogConfigurationResponse extends CommandWithByteId {

    /**
     * The expected sub-command. readPayload fails through expectSubCommand when the first byte
     * differs.
     */
    public LogSubCommand subCommandId = LogSubCommand.GetLogConfiguration;
    public LogConfigType loggerType;
    public byte dueDate1Format;
    public byte[] dueDate1;
    public byte dueDate2Format;
    public byte[] dueDate2;
    public byte maxIntervalRecordsFormat;
    public int maxIntervalRecords;
    public byte intervalFormat;
    public int interval;
    public int depth;
    public int registerCount;
    public List<RegisterId> registers;

    public CompressedLogConfigurationResponse() {
        super(CommandId.GetCompressedLog);
    }

    @Override
    protected void readPayload(KmpBuffer kmpBuffer) throws Exception {

        kmpBuffer.expectSubCommand(this.subCommandId);
        this.loggerType = kmpBuffer.readByteEnum(LogConfigType.ConfigLog);
        this.dueDate1Format = kmpBuffer.readByte();
        this.dueDate1 = kmpBuffer.readBytes(2);
        this.dueDate2Format = kmpBuffer.readByte();
        this.dueDate2 = kmpBuffer.readBytes(2);
        this.maxIntervalRecordsFormat = kmpBuffer.readByte();
        // Masking with 0xFF reads the byte as unsigned 0..255, so 0xC8 gives 200 rather than -56.
        // The same applies to interval and registerCount.
        this.maxIntervalRecords = kmpBuffer.readByte() & 0xFF;
        this.intervalFormat = kmpBuffer.readByte();
        this.interval = kmpBuffer.readByte() & 0xFF;
        // Depth is an unsigned 16-bit value from 0 to 65535.
        this.depth = kmpBuffer.readUnsignedShort();
        this.registerCount = kmpBuffer.readByte() & 0xFF;
        this.registers = new ArrayList<>();
        // The loop runs registerCount times, and each pass consumes 2 bytes as an unsigned
        // register code.
        for (int i = 0; i < this.registerCount; i++) {
            this.registers.add(RegisterId.fromCode(kmpBuffer.readUnsignedShort()));
        }
    }

    @Override
    protected void writePayload(KmpBuffer kmpBuffer) {

        kmpBuffer.writeByteEnum(this.subCommandId);
        kmpBuffer.writeByteEnum(this.loggerType);
        kmpBuffer.writeByte(this.dueDate1Format);
        kmpBuffer.writeBytes(this.dueDate1);
        kmpBuffer.writeByte(this.dueDate2Format);
        kmpBuffer.writeBytes(this.dueDate2);
        kmpBuffer.writeByte(this.maxIntervalRecordsFormat);
        // The maximum interval records go through the checked write, while interval below is a
        // plain cast that keeps only the low 8 bits. For example, an interval of 300 would be
        // written as 44.
        kmpBuffer.writeByteChecked(this.maxIntervalRecords);
        kmpBuffer.writeByte(this.intervalFormat);
        kmpBuffer.writeByte((byte) this.interval);
        // Casting to short keeps the 16-bit pattern, so a depth of 40000 is written as the same
        // two bytes that readUnsignedShort turns back into 40000.
        kmpBuffer.writeShort((short) this.depth);
        kmpBuffer.writeByte((byte) this.registerCount);
        for (RegisterId r: this.registers) {
            kmpBuffer.writeBcd(r.convert());
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(String.format("%s, LoggerType = %s%s", super.toString(), this.loggerType, StringUtil.NEW_LINE));
        sb.append(String.format("%s%s", "LoggerConfiguration:", StringUtil.NEW_LINE));
        sb.append(String.format("DueDate1Format = %x, DueDate1 = %s, DueDate2Format = %x, DueDate2 = %s%s",
                this.dueDate1Format, ByteFormat.format(this.dueDate1), this.dueDate2Format,
                ByteFormat.format(this.dueDate2), StringUtil.NEW_LINE));
        sb.append(String.format(Locale.getDefault(), "MaxIntervalRecordsFormat = %x, MaxIntervalRecords = %d, " +
                "IntervalFormat = %x, Interval = %d, Depth = %d%s",
                this.maxIntervalRecordsFormat, this.maxIntervalRecords, this.intervalFormat, this.interval,
                this.depth, StringUtil.NEW_LINE));
        sb.append(String.format("%s%s", "Readable registers:", StringUtil.NEW_LINE));
        // Each register is followed by ", ", including the last one.
        for (RegisterId r: this.registers) {
            sb.append(r + ", ");
        }
        return sb.toString();
    }
}
