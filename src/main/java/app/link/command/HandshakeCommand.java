/*
 * Builds the security-handshake command: a 31-byte payload made of a leading 1, the 14-byte nonce
 * and the 16 bytes from AesCmac.cmac over the key and a 16-byte text block. Command2 adds the two
 * header bytes, making 33 bytes in all.
 */
package app.link.command;

import app.crypto.AesCmac;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class HandshakeCommand extends Command2
{
    private byte[] nonce;
    private byte[] key;

    public HandshakeCommand(byte[] nonce, byte[] key)
    {
        this.nonce = nonce;
        this.key = key;
        this.type = CommandType.SECURITY_HANDSHAKE;
    }

    @Override
    protected byte[] buildPayload()
    {
        if(nonce == null || nonce.length != 14) throw new IllegalArgumentException("Nonce must have a length of 14 bytes");

        if(key == null || key.length != 16) throw new IllegalArgumentException("Encryption key must have a length of 16 bytes");

        byte[] data = new byte[31];
        byte[] text = new byte[16];

        // The CMAC input is 32, then 1, then the nonce, exactly 16 bytes; the nonce length check
        // above guarantees the fit.
        text[0] = 32;
        text[1] = 1;
        System.arraycopy(nonce, 0, text, 2, 14);

        data[0] = 1;
        System.arraycopy(nonce, 0, data, 1, 14);

        try
        {
            System.arraycopy(AesCmac.cmac(key, text), 0, data, 15, 16);
        }
        catch (NoSuchPaddingException | InvalidKeyException | IllegalBlockSizeException | InvalidAlgorithmParameterException | BadPaddingException | NoSuchAlgorithmException e)
        {
            // The checked crypto exceptions are rethrown unchecked so buildPayload keeps the base
            // signature.
            throw new IllegalArgumentException("Could not calculate CMAC using key and input bytes", e);
        }

        return data;
    }
}
