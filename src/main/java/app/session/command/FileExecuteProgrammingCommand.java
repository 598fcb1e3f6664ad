/*
 * Builds the FileExecuteProgramming session message that makes the meter program the verified
 * file. The constructor only stores its arguments, with no checks. writeBody serializes them in
 * the order given in the class comment, after the sub command byte that SessionMessage writes. The
 * checksum is written without a length, so its size is whatever remains of the message.
 */
package app.session.command;

import app.telegram.model.KmpBuffer;

/**
 * Makes the meter program the verified file. Body: file version | downloading party id(4) |
 * target | checksum bytes.
 */
public class FileExecuteProgrammingCommand extends SessionMessage {
    private final int fileVersion;
    private final int downloadingPartyId;
    private final UpdateTarget target;
    private final byte[] checksum;

    public FileExecuteProgrammingCommand(int fileVersion, int downloadingPartyId, UpdateTarget target, byte[] checksum) {
        super(SessionSubCommand.FileExecuteProgramming);
        this.fileVersion = fileVersion;
        this.downloadingPartyId = downloadingPartyId;
        this.target = target;
        this.checksum = checksum;
    }

    @Override
    protected void writeBody(KmpBuffer kmpBuffer) {
        // Field order must follow the body layout in the class comment; a reordering changes the
        // bytes sent.
        kmpBuffer.writeByte(fileVersion);
        kmpBuffer.writeInt(downloadingPartyId);
        kmpBuffer.writeByteEnum(target);
        // The checksum array is written as given, with no prefix or padding.
        kmpBuffer.writeBytes(checksum);
    }
}
