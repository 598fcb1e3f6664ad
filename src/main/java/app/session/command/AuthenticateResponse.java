package app.session.command;

import app.telegram.model.KmpBuffer;
import app.telegram.model.KmpCommand;

/**
 * The reply to an AuthenticateCommand. Body on success: length | embedded reply | MAC (16 bytes).
 */
public class AuthenticateResponse extends SessionResponse {
    public KmpCommand embeddedResponse;
    public byte[] mac;

    public AuthenticateResponse() {
        super(SessionSubCommand.Authenticate);
    }

    @Override
    protected void readResult(KmpBuffer kmpBuffer) throws Exception {
        byte[] embedded = kmpBuffer.readBytes(kmpBuffer.readByte() & 0xff);
        mac = kmpBuffer.readBytes(16);
        // The embedded reply is a FileDownload message: id, then the sub command.
        if (embedded.length > 1) {
            KmpCommand reply = SessionMessages.forSubCommand(embedded[1]);
            if (reply != null) {
                reply.read(new KmpBuffer(embedded));
                embeddedResponse = reply;
            }
        }
    }
}
