package com.selvomex.readyapp.db.convert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

/** The database key cipher: what one code encrypts, the stored salt and IV with the same code decrypt, and no other code does. */
public class AesStringCipherTest {

    @Test
    public void storedSaltAndIvWithTheSameCodeDecryptAndAnotherCodeDoesNot() {
        AesStringCipher created = new AesStringCipher("1234");
        String secret = created.encrypt("db-password");
        assertNotEquals("db-password", secret);

        AesStringCipher reopened = new AesStringCipher(created.getSalt(), created.getIv(), "1234");
        assertEquals("db-password", reopened.decrypt(secret));

        AesStringCipher wrong = new AesStringCipher(created.getSalt(), created.getIv(), "4321");
        try {
            assertNotEquals("db-password", wrong.decrypt(secret));
        } catch (RuntimeException refused) {
            // a bad padding is the usual answer to a wrong key
        }
    }
}
