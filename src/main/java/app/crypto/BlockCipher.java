/*
 * Declares decryption over raw byte arrays with the key and IV passed on every call, so no key
 * state needs to live in the implementing object.
 */
package app.crypto;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public interface BlockCipher {
    /**
     * Checked JCE exceptions reach the caller directly rather than wrapped.
     */
    byte[] decrypt(byte[] ciphertext, byte[] key, byte[] iv)
            throws InvalidAlgorithmParameterException,
                    InvalidKeyException, NoSuchAlgorithmException,
                    BadPaddingException, IllegalBlockSizeException,
                    NoSuchPaddingException;
}
