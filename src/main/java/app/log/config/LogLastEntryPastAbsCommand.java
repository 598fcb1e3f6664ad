/*
 * Builds and parses a request for log entries counted back from the newest entry. The payload is
 * the GetLogLastEntryPastAbs sub-command, the logger type, a 2-byte entry offset and a 2-byte
 * entry count. A count byte and one int-encoded id per register follow. Unlike
 * LogIdPastAbsCommand, writePayload sends the fields as they are, without clamping.
 */
package app.log.config;

import app.telegram.model.CommandId;
import app.telegram.model.CommandWithEnumId;
import app.telegram.model.KmpBuffer;
import kmp.error.KmpException;
import kmp.message.RegisterId;
import meter.base.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LogLastEntryPastAbsCommand extends CommandWithEnumId {

	public LogSubCommand subCommandId = LogSubCommand.GetLogLastEntryPastAbs;
	public LogConfigType loggerType;
	public short logEntryOffset;
	public short numberOfEntries;
	/**
	 * readPayload appends to this list, so reading twice into one object accumulates ids.
	 */
	public List<RegisterId> registerIds = new ArrayList<RegisterId>();

	public LogLastEntryPastAbsCommand() {
		super(CommandId.GetCompressedLog);
	}

	@Override
	protected void readPayload(KmpBuffer kmpBuffer) throws Exception {

		if (kmpBuffer == null) {
			throw new IllegalArgumentException("data");
		}

		// Only the sub-command and logger type bytes are checked in advance; the later reads rely
		// on the buffer's own reads.
		kmpBuffer.requireAvailable(2);

		LogSubCommand readSubCommand = kmpBuffer.readByteEnum(LogSubCommand.GetLogConfiguration);
		// Rejects any other sub-command with a KmpException that names both values.
		if (readSubCommand != this.subCommandId) {
			throw new KmpException(String.format("SubCommandId should have been %s, but was %s", this.subCommandId,
					readSubCommand));
		}
		this.loggerType = kmpBuffer.readByteEnum(LogConfigType.ConfigLog);
		this.logEntryOffset = kmpBuffer.readShort();
		this.numberOfEntries = kmpBuffer.readShort();

		// The count byte is read as unsigned, so it can cover up to 255 registers.
		int registerCount = kmpBuffer.readByte() & 0xFF;
		for (int i = 0; i < registerCount; i++)
		{
			this.registerIds.add(kmpBuffer.readIntEnum(RegisterId.Volume1));
		}
	}

	@Override
	protected void writePayload(KmpBuffer kmpBuffer) {

		kmpBuffer.writeByteEnum(this.subCommandId);
		kmpBuffer.writeByteEnum(this.loggerType);
		kmpBuffer.writeShort(this.logEntryOffset);
		kmpBuffer.writeShort(this.numberOfEntries);

		// Total number of registerIds
		kmpBuffer.writeByteChecked(this.registerIds.size());

		// Writes one int enum per id, in list order, after the count byte.
		for (RegisterId register : this.registerIds) {
			kmpBuffer.writeIntEnum(register);
		}
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(String.format(Locale.getDefault(), "%s, SubCommandId = %s, KmpLoggerType = %s, " +
						"LogEntryOffset = %d, NumberOfEntries = %d%s", super.toString(), this.subCommandId, this.loggerType,
				this.logEntryOffset, this.numberOfEntries, StringUtil.NEW_LINE));
		sb.append("RegisterIds: ");
		for (RegisterId r : this.registerIds) {
			sb.append(r + ", ");
		}
		return sb.toString();
	}

}
