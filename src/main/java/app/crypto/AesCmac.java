/*
 * Computes a 16-byte AES-CMAC tag over a byte array, using the CBC no-padding cipher as the block
 * primitive. cmac encrypts a zero block to get L and doubles it into L1 and L2. It masks the last
 * message block with one of them, CBC-encrypts the whole message under a zero IV, and keeps only
 * the final ciphertext block. A separate helper returns random bytes.
 */
package app.crypto;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import meter.base.ByteArrays;

public final class AesCmac {

    private static byte[] encryptBlock(byte[] key, byte[] iv, byte[] data)
            throws InvalidAlgorithmParameterException,
            InvalidKeyException, NoSuchAlgorithmException,
            BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException {
        AesCbcNoPadding cipher = new AesCbcNoPadding();
        return cipher.encrypt(data, key, iv);
    }

    /**
     * Shifts the block left by one bit across all bytes, moving each byte's top bit into the byte
     * at the next lower index. If the original top bit was set, it then XORs 0x87 into byte 15,
     * which assumes a 16-byte block. Example: with block[0]=0x80 and a last byte of 0x01, the last
     * byte becomes 0x02 ^ 0x87 = 0x85.
     */
    private static byte[] doubleBlock(byte[] block) {
        byte[] dbl = new byte[block.length];
        int carry = 0;
        for(int i = block.length - 1; i  >= 0; i--) {
            // The mask drops the bit shifted out, and carry holds the top bit of the byte at the
            // next higher index.
            dbl[i] = (byte)((block[i] << 1) & 0xFF);
            dbl[i] |= carry;
            carry = (block[i] & 0x80) != 0 ? 1 : 0;
        }
        if ((block[0] & 0x80) == 0x80) {
            dbl[15] ^= 0x87;
        }
        return dbl;
    }

    public static byte[] cmac(byte[] key, byte[] input)
            throws InvalidAlgorithmParameterException,
            InvalidKeyException, NoSuchAlgorithmException,
            BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException {
        byte[] iv = new byte[16];
        byte[] L = encryptBlock(key, iv, new byte[16]);
        byte[] L1 = doubleBlock(L);
        byte[] L2 = doubleBlock(L1);
        byte[] EB;
        // An empty or partial final block is padded with 0x80 and then zeros up to a multiple of
        // 16, then masked with L2. Example: 20 bytes get 12 pad bytes, making 32, and bytes 16 to
        // 31 are XORed with L2. Empty input becomes one full pad block.
        if(input.length == 0 || input.length % 16 != 0) {
            byte[] padding = new byte[16 - (input.length % 16)];
            padding[0] = (byte) 0x80;
            EB = ByteArrays.concat(input, padding);
            for(int i = 0; i < L2.length; i++) {
                EB[(EB.length - 16) + i] ^= L2[i];
            }
        } else {
            // Whole-block input is copied without padding, and only the copy's last 16 bytes are XORed with L1.
            EB = input.clone();
            for(int i = 0; i < L1.length; i++) {
                EB[(EB.length - 16) + i] ^= L1[i];
            }
        }
        // CBC with a zero IV chains every block, so only the last 16 output bytes form the tag and
        // the earlier blocks are discarded.
        byte[] encryptedEB = encryptBlock(key, new byte[16], EB);
        byte[] cmac = new byte[16];
        System.arraycopy(encryptedEB, encryptedEB.length - 16, cmac, 0, cmac.length);
        return cmac;
    }

    /**
     * Creates a new SecureRandom on each call. A negative length makes the array creation throw.
     */
    public static byte[] randomBytes(int length) {
        SecureRandom random = new SecureRandom();
        byte[] bytes = new byte[length];
        random.nextBytes(bytes);
        return bytes;
    }
}
