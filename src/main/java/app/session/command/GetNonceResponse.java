package app.session.command;

import app.telegram.model.KmpBuffer;

/**
 * The nonce (16 bytes) the next authenticated message must be signed over.
 */
public class GetNonceResponse extends SessionResponse {
    public byte[] nonce;

    public GetNonceResponse() {
        super(SessionSubCommand.GetNonce);
    }

    @Override
    protected void readResult(KmpBuffer kmpBuffer) throws Exception {
        nonce = kmpBuffer.readBytes(16);
    }

    @Override
    protected void writeResult(KmpBuffer kmpBuffer) {
        kmpBuffer.writeBytes(nonce);
    }
}
