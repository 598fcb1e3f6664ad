package app.session.command;

import app.telegram.model.KmpBuffer;

/**
 * Asks the meter for a fresh nonce for the given key. Body: key type.
 */
public class GetNonceCommand extends SessionMessage {
    public KeyType keyType;

    public GetNonceCommand(KeyType keyType) {
        super(SessionSubCommand.GetNonce);
        this.keyType = keyType;
    }

    @Override
    protected void readBody(KmpBuffer kmpBuffer) throws Exception {
        keyType = kmpBuffer.readByteEnum(KeyType.DataEncryptionKey);
    }

    @Override
    protected void writeBody(KmpBuffer kmpBuffer) {
        kmpBuffer.writeByteEnum(keyType);
    }
}
