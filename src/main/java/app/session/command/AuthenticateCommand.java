/*
 * Wraps another KMP command in a FileDownload Authenticate message and signs it. The constructor
 * serializes the embedded command once and computes the AES-CMAC over the nonce followed by those
 * bytes. writeBody then emits the key type, the embedded length, the embedded bytes and the MAC,
 * after the sub command byte that SessionMessage writes. The nonce is the one a GetNonceResponse
 * returned, and the MAC covers it without sending it.
 */
package app.session.command;

import app.crypto.AesCmac;
import app.telegram.model.KmpBuffer;
import app.telegram.model.KmpCommand;

/**
 * Carries a KMP command signed with a meter key. Body: key type | length | embedded command |
 * AES-CMAC(key, nonce | embedded command) (16 bytes).
 */
public class AuthenticateCommand extends SessionMessage {
    private final KeyType keyType;
    private final byte[] embedded;
    private final byte[] mac;

    public AuthenticateCommand(KeyType keyType, byte[] nonce, byte[] key, KmpCommand command) throws Exception {
        super(SessionSubCommand.Authenticate);
        this.keyType = keyType;
        KmpBuffer buffer = new KmpBuffer();
        // The command is written out here rather than in writeBody, so the bytes sent are exactly
        // the bytes the MAC was computed over.
        command.write(buffer);
        this.embedded = buffer.toByteArray();

        // The signed input is nonce then embedded bytes. For example, a 16-byte nonce and a 5-byte
        // command give a 21-byte array, with the command starting at index 16.
        byte[] signed = new byte[nonce.length + embedded.length];
        System.arraycopy(nonce, 0, signed, 0, nonce.length);
        System.arraycopy(embedded, 0, signed, nonce.length, embedded.length);
        this.mac = AesCmac.cmac(key, signed);
    }

    @Override
    protected void writeBody(KmpBuffer kmpBuffer) {
        kmpBuffer.writeByteEnum(keyType);
        // The length byte lets the receiver split the embedded command from the 16-byte MAC that
        // follows it.
        kmpBuffer.writeByte(embedded.length);
        kmpBuffer.writeBytes(embedded);
        kmpBuffer.writeBytes(mac);
    }
}
