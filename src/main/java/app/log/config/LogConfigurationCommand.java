/*
 * Builds and parses the request for one logger type's configuration. The payload is two bytes: the
 * GetLogConfiguration sub-command, then the logger type. The constructor that takes a type is the
 * one used to build a request for sending.
 */
package app.log.config;

import app.telegram.model.CommandId;
import app.telegram.model.CommandWithEnumId;
import app.telegram.model.KmpBuffer;
import kmp.error.KmpException;

public class LogConfigurationCommand extends CommandWithEnumId {

    public LogSubCommand subCommandId = LogSubCommand.GetLogConfiguration;
    public LogConfigType kmpLoggerType;

    public LogConfigurationCommand() {
        super(CommandId.GetCompressedLog);
    }

    public LogConfigurationCommand(LogConfigType kmpLoggerType) {
        this();
        this.kmpLoggerType = kmpLoggerType;
    }

    @Override
    protected void readPayload(KmpBuffer kmpBuffer) throws Exception {

        // The two bytes are the sub-command and the logger type.
        kmpBuffer.requireAvailable(2);

        LogSubCommand readSubCommand = kmpBuffer.readByteEnum(LogSubCommand.GetLogConfiguration);
        // Rejects any sub-command other than the field's value with a KmpException that names the
        // expected and the received value.
        if (readSubCommand != this.subCommandId) {
            throw new KmpException(String.format("SubCommandId should have been %s, but was %s",
                    this.subCommandId, readSubCommand));
        }
        this.kmpLoggerType = kmpBuffer.readByteEnum(LogConfigType.ConfigLog);
    }

    @Override
    protected void writePayload(KmpBuffer kmpBuffer) {

        kmpBuffer.writeByteEnum(this.subCommandId);
        kmpBuffer.writeByteEnum(this.kmpLoggerType);
    }

    @Override
    public String toString() {
        return String.format("%s, SubCommandId = %s, KmpLoggerType = %s}", super.toString(),
                this.subCommandId, this.kmpLoggerType);
    }
}
