/*
 * Runs AES encryption and decryption through the standard Java Cipher API, and each subclass
 * supplies only the transformation string. Both public methods call transformName() again on each
 * call and pass it to a private helper, which builds a new Cipher every time, so no cipher state
 * is kept between calls. The key and IV bytes are wrapped as an AES key and an IV spec. Their
 * lengths must suit AES and the chosen mode, or init throws.
 */
package app.crypto;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public abstract class AesCipherBase implements BlockCipher {

    /**
     * Returns the full algorithm/mode/padding string given to Cipher.getInstance, for example
     * "AES/CBC/NoPadding".
     */
    public abstract String transformName();

    private byte[] decryptWith(String transformName, byte[] key, byte[] iv, byte[] data)
            throws InvalidAlgorithmParameterException,
            InvalidKeyException, NoSuchAlgorithmException,
            BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException {
        Cipher cipher;
        // An unknown transformation string fails here with NoSuchAlgorithmException or
        // NoSuchPaddingException, before the key or IV are checked.
        cipher = Cipher.getInstance(transformName);
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        // doFinal handles the whole input in one step. With CBC and no padding, input whose length
        // is not a multiple of 16 bytes raises IllegalBlockSizeException.
        return cipher.doFinal(data);
    }

    private byte[] encryptWith(String transformName, byte[] key, byte[] iv, byte[] data)
            throws InvalidAlgorithmParameterException,
            InvalidKeyException, NoSuchAlgorithmException,
            BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException {
        Cipher cipher;
        cipher = Cipher.getInstance(transformName);
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return cipher.doFinal(data);
    }

    @Override
    public byte[] decrypt(byte[] ciphertext, byte[] key, byte[] iv)
            throws InvalidAlgorithmParameterException,
            InvalidKeyException, NoSuchAlgorithmException,
            BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException {
        return decryptWith(transformName(), key, iv, ciphertext);
    }

    /**
     * Not declared on BlockCipher, so a caller needs this concrete type to encrypt.
     */
    public byte[] encrypt(byte[] plaintext, byte[] key, byte[] iv)
            throws InvalidAlgorithmParameterException,
            InvalidKeyException, NoSuchAlgorithmException,
            BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException {
        return encryptWith(transformName(), key, iv, plaintext);
    }
}
