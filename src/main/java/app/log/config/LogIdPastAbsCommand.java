/*
 * Builds and parses a request for log entries addressed by an absolute log id. The payload is the
 * GetLogIdPastAbs sub-command, the logger type, a 4-byte log id and a 2-byte entry count. A count
 * byte and one int-encoded id per register follow. writePayload first clamps logId and
 * numberOfEntries in place, so the object keeps the adjusted values after it is written.
 */
package app.log.config;

import app.telegram.model.CommandId;
import app.telegram.model.CommandWithEnumId;
import app.telegram.model.KmpBuffer;
import kmp.message.RegisterId;
import meter.base.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LogIdPastAbsCommand extends CommandWithEnumId {

	public LogSubCommand subCommandId = LogSubCommand.GetLogIdPastAbs;
	public LogConfigType loggerType;
	public int logId;
	public short numberOfEntries;
	/**
	 * readPayload appends to this list, so a second read on the same object adds to the ids
	 * already present. The four-argument constructor replaces the list with the caller's own list
	 * object.
	 */
	private List<RegisterId> registerIds = new ArrayList<RegisterId>();

	public LogIdPastAbsCommand() {
		super(CommandId.GetCompressedLog);
	}

	public LogIdPastAbsCommand(LogConfigType loggerType, int logId, short numberOfEntries, List<RegisterId> registerIds) {
		this();
		this.loggerType = loggerType;
		this.logId = logId;
		this.numberOfEntries = numberOfEntries;
		this.registerIds = registerIds;
	}

	@Override
	protected void readPayload(KmpBuffer kmpBuffer) throws Exception {

		if (kmpBuffer == null) {
			throw new IllegalArgumentException("data");
		}

		kmpBuffer.expectSubCommand(this.subCommandId);
		this.loggerType = kmpBuffer.readByteEnum(LogConfigType.ConfigLog);
		this.logId = kmpBuffer.readInt();
		this.numberOfEntries = kmpBuffer.readShort();

		int numberOfRegisters = kmpBuffer.readByte() & 0xFF;
		for (int i = 0; i < numberOfRegisters; i++) {
			// The loop runs for the unsigned count byte read above, and each id is read as an int
			// enum.
			this.registerIds.add(kmpBuffer.readIntEnum(RegisterId.Volume1));
		}
	}

	@Override
	protected void writePayload(KmpBuffer kmpBuffer) {

		// First log ID is 1, so that is considered the minimum log id.
		while (this.logId < 1) {
			// Raises logId one step at a time to at least 1, so 0 or -5 both become 1.
			this.logId++;
		}

		//The maximum number of entries is capped at the nunber of the newest log entry
		while ((this.logId - this.numberOfEntries) < 0) {
			// Lowers numberOfEntries until it is no more than logId. For example, logId 10 with 25
			// entries becomes 10 entries, while logId 10 with 4 entries stays at 4.
			this.numberOfEntries--;
		}

		kmpBuffer.writeByteEnum(this.subCommandId);
		kmpBuffer.writeByteEnum(this.loggerType);
		kmpBuffer.writeInt(this.logId);
		kmpBuffer.writeShort(this.numberOfEntries);

		// Total number of registerIds
		kmpBuffer.writeByteChecked(this.registerIds.size());

		// One int enum is written per register, after the count byte written just above.
		for (RegisterId register : this.registerIds) {
			kmpBuffer.writeIntEnum(register);
		}
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(String.format(Locale.getDefault(), "%s, SubCommandId = %s, KmpLoggerType = %s, LogId = %d, " +
						"NumberOfEntries = %d%s", super.toString(), this.subCommandId, this.loggerType,
				this.logId, this.numberOfEntries, StringUtil.NEW_LINE));
		sb.append("RegisterIds: ");
		for (RegisterId r : this.registerIds) {
			sb.append(r + ", ");
		}
		return sb.toString();
	}
}
