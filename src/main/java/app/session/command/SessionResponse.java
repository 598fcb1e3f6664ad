/*
 * Base for FileDownload replies. It reads and writes an info byte after the sub command, and calls
 * the result hooks only when info is 0. A reply with any other info value therefore carries just
 * that byte.
 */
package app.session.command;

import app.telegram.model.KmpBuffer;

/**
 * A FileDownload reply: the sub command, then the info value (0 = success), then the body.
 */
abstract class SessionResponse extends SessionMessage {
    /**
     * Signed byte, so a wire value of 0xff shows as -1 in toString.
     */
    public byte info;

    SessionResponse(SessionSubCommand subCommandId) {
        super(subCommandId);
    }

    @Override
    protected void readBody(KmpBuffer kmpBuffer) throws Exception {
        info = kmpBuffer.readByte();
        // For example, info 3 skips readResult, so a GetNonceResponse read this way keeps a null
        // nonce.
        if (info == 0)
            readResult(kmpBuffer);
    }

    @Override
    protected void writeBody(KmpBuffer kmpBuffer) {
        kmpBuffer.writeByte(info);
        // Mirrors readBody: the result is written only when info is 0.
        if (info == 0)
            writeResult(kmpBuffer);
    }

    protected void readResult(KmpBuffer kmpBuffer) throws Exception {
    }

    protected void writeResult(KmpBuffer kmpBuffer) {
    }

    @Override
    public String toString() {
        return String.format("%s, Info = %d", super.toString(), this.info);
    }
}
