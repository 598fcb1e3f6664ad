package f.b.b.crypto;

import meter.base.ByteStringDecoder;
import app.crypto.BlockCipher;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * {@link Decryptor} that takes the IV from the first 16 bytes of the data and decrypts the rest with a fixed key
 */
public class IvDecryptor implements Decryptor {
    private final byte[] key;
    private final BlockCipher cipher;

    /**
     * @param cipherMode - the cipher to be used for decrypting data
     * @param keyHex - The hex encoded key used for decrypting the data
     */
    public IvDecryptor(BlockCipher cipherMode, String keyHex) {
        // The key is decoded once here and reused for every decrypt call.
        this.key = ByteStringDecoder.fromHex(keyHex);
        this.cipher = cipherMode;
    }

    @Override
    public byte[] decrypt(byte[] data) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // Layout is a 16-byte IV followed by ciphertext. Exactly 16 bytes gives an empty payload;
        // fewer throws NegativeArraySizeException.
        byte[] iv = new byte[16];
        byte[] payload = new byte[data.length - 16];
        System.arraycopy(data, 0, iv, 0, 16);
        System.arraycopy(data, 16, payload, 0, payload.length);
        return cipher.decrypt(payload, key, iv);
    }
}
