package app.session.command;

import app.telegram.model.KmpBuffer;

/**
 * Asks the meter to check the file written. Body: file version.
 */
public class FileVerifyDataCommand extends SessionMessage {
    private final int fileVersion;

    public FileVerifyDataCommand(int fileVersion) {
        super(SessionSubCommand.FileVerifyData);
        this.fileVersion = fileVersion;
    }

    @Override
    protected void writeBody(KmpBuffer kmpBuffer) {
        kmpBuffer.writeByte(fileVersion);
    }
}
