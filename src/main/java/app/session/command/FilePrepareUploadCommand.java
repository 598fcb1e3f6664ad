/*
 * Builds the FilePrepareUpload session message that announces a file upload. The constructor only
 * stores its arguments. writeBody serializes them in the order shown in the class comment: one
 * byte for the version, four for the party id, the target enum byte, four for the file size and
 * two for the block size.
 */
package app.session.command;

import app.telegram.model.KmpBuffer;

/**
 * Announces a file upload. Body: file version | downloading party id(4) | target | file size(4) |
 * block size(2).
 */
public class FilePrepareUploadCommand extends SessionMessage {
    private final int fileVersion;
    private final int downloadingPartyId;
    private final UpdateTarget target;
    private final int fileSize;
    /**
     * Being a short, the block size can only be passed in the range -32768 to 32767.
     */
    private final short blockSize;

    public FilePrepareUploadCommand(int fileVersion, int downloadingPartyId, UpdateTarget target, int fileSize, short blockSize) {
        super(SessionSubCommand.FilePrepareUpload);
        this.fileVersion = fileVersion;
        this.downloadingPartyId = downloadingPartyId;
        this.target = target;
        this.fileSize = fileSize;
        this.blockSize = blockSize;
    }

    @Override
    protected void writeBody(KmpBuffer kmpBuffer) {
        // The order of these writes is the wire layout, so changing it changes what the meter
        // receives.
        kmpBuffer.writeByte(fileVersion);
        kmpBuffer.writeInt(downloadingPartyId);
        kmpBuffer.writeByteEnum(target);
        kmpBuffer.writeInt(fileSize);
        // The block size goes last, as two bytes written by writeShort.
        kmpBuffer.writeShort(blockSize);
    }
}
