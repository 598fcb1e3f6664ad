/*
 * A FileDownload message whose only payload is one sub-command byte, StartAuthenticatedSession by
 * default. It matches FileDownloadSessionCommand except that it extends CommandWithByteId.
 */
package app.session.command;

import app.telegram.model.CommandId;
import app.telegram.model.CommandWithByteId;
import app.telegram.model.KmpBuffer;

public class FileDownloadSessionMessage extends CommandWithByteId {

    /**
     * The same value is both written and required when reading; any other byte fails
     * expectSubCommand.
     */
    public SessionSubCommand subCommandId = SessionSubCommand.StartAuthenticatedSession;

    public FileDownloadSessionMessage() {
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
