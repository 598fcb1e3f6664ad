/*
 * Turns its input into an output of equal length by passing each 16-byte slice through
 * AesCtrNoPadding.decrypt with the same key and a per-slice nonce. The nonce object is changed in
 * place rather than copied, so afterwards it holds the last slice's counter.
 */
package app.crypto.ctr;

import app.crypto.AesCtrNoPadding;
import meter.base.ByteArrays;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class CtrEncryptor {
    public static byte[] encrypt(byte[] cipherText, byte[] key, CtrNonce nonce) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        byte[] data = new byte[cipherText.length];
        // process the input in 16 byte blocks, the block index is written into the nonce as counter
        for(int offset = 0, counter = 0; offset < cipherText.length; offset += 16, counter++) {
            // The final slice may be short: 40 input bytes give slices of 16, 16 and 8 bytes at
            // counters 0, 1 and 2.
            int length = Math.min(cipherText.length - offset, 16);
            byte[] currentCipherText = ByteArrays.copyRange(cipherText, offset, length);
            AesCtrNoPadding aes = new AesCtrNoPadding();
            byte[] temp = aes.decrypt(currentCipherText, key, nonce.setCounter((byte)counter));

            System.arraycopy(temp, 0, data, offset, length);
        }
        return data;
    }
}
