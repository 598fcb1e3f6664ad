/*
 * Base for every FileDownload sub command message. It fixes the command id to FileDownload and
 * writes or reads the sub command byte before handing the rest to the readBody and writeBody
 * hooks. The hooks are empty by default, so a message without a body, such as
 * EndAuthenticatedSession, sends only its sub command.
 */
package app.session.command;

import app.telegram.model.CommandId;
import app.telegram.model.CommandWithEnumId;
import app.telegram.model.KmpBuffer;

/**
 * A FileDownload (0x47) message: the sub command byte, then the body.
 */
abstract class SessionMessage extends CommandWithEnumId {
    final SessionSubCommand subCommandId;

    SessionMessage(SessionSubCommand subCommandId) {
        super(CommandId.FileDownload);
        this.subCommandId = subCommandId;
    }

    @Override
    protected void readPayload(KmpBuffer kmpBuffer) throws Exception {
        // The sub command byte is handled here, so the body hooks always start at the first byte
        // after it.
        kmpBuffer.expectSubCommand(this.subCommandId);
        readBody(kmpBuffer);
    }

    @Override
    protected void writePayload(KmpBuffer kmpBuffer) {
        // The sub command byte must precede the body; LenientKmpDispatcher peeks at this position
        // to choose the reply class.
        kmpBuffer.writeByteEnum(this.subCommandId);
        writeBody(kmpBuffer);
    }

    protected void readBody(KmpBuffer kmpBuffer) throws Exception {
    }

    protected void writeBody(KmpBuffer kmpBuffer) {
    }

    @Override
    public String toString() {
        return String.format("%s, SubCommandId = %s", super.toString(), this.subCommandId);
    }
}
