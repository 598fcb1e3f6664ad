/*
 * A FileDownload command whose only payload is one sub-command byte, StartAuthenticatedSession by
 * default. readPayload checks that byte through expectSubCommand, and writePayload writes it.
 */
package app.session.command;

import app.telegram.model.CommandId;
import app.telegram.model.CommandWithEnumId;
import app.telegram.model.KmpBuffer;

public class FileDownloadSessionCommand extends CommandWithEnumId {

    /**
     * Changing this field changes both the byte that is written and the byte that readPayload
     * expects.
     */
    public SessionSubCommand subCommandId = SessionSubCommand.StartAuthenticatedSession;

    public FileDownloadSessionCommand() {
        super(CommandId.FileDownload);
    }

    @Override
    protected void readPayload(KmpBuffer kmpBuffer) throws Exception {

        kmpBuffer.expectSubCommand(this.subCommandId);
    }

    @Override
    protected void writePayload(KmpBuffer kmpBuffer) {
        kmpBuffer.writeByteEnum(this.subCommandId);
    }

    @Override
    public String toString() {
        return String.format("%s, SubCommandId = %s", super.toString(), this.subCommandId);
    }
}
