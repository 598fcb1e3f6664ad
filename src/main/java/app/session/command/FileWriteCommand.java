/*
 * Builds one FileWrite session message carrying a single block of the file. writeBody sends the
 * version, the two-byte block number and then the raw block. The block has no length prefix, so
 * its size is simply the rest of the message.
 */
package app.session.command;

import app.telegram.model.KmpBuffer;

/**
 * One block of the file. Body: file version | block number(2) | block bytes.
 */
public class FileWriteCommand extends SessionMessage {
    private final int fileVersion;
    /**
     * A short, so only block numbers from -32768 to 32767 can be passed.
     */
    private final short blockNumber;
    private final byte[] block;

    public FileWriteCommand(int fileVersion, short blockNumber, byte[] block) {
        super(SessionSubCommand.FileWrite);
        this.fileVersion = fileVersion;
        this.blockNumber = blockNumber;
        this.block = block;
    }

    @Override
    protected void writeBody(KmpBuffer kmpBuffer) {
        kmpBuffer.writeByte(fileVersion);
        kmpBuffer.writeShort(blockNumber);
        // Written with no length, so the block bytes end the body.
        kmpBuffer.writeBytes(block);
    }
}
