/*
 * Encrypts and decrypts strings with AES in CBC mode, using a key derived by PBKDF2 from a
 * password and salt, with Base64 text as the encrypted form. Decryption works only when the salt,
 * IV, password and iteration count all match the ones used to encrypt, so the salt and IV from
 * getSalt and getIv are what the byte-array constructors need later.
 */
package com.selvomex.readyapp.db.convert;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

public class AesStringCipher implements StringCipher {

	private final IvParameterSpec iv;
	private final SecretKey key;
	private final String password;
	private final byte[] salt;
	/**
	 * A Cipher keeps state between init and doFinal, so each instance, copies included, creates
	 * its own here and runs encrypt and decrypt under lock.
	 */
	private final Cipher cipher = CryptoUtils.newCipher();
	private Object lock = new Object();

	/**
	 * Creates a brand new strong AES-based crypto with a random salt and IV.
	 */
	public AesStringCipher( String password ) {
		salt = CryptoUtils.generateSalt();
		iv = CryptoUtils.generateIv( cipher );
		key = CryptoUtils.deriveKey( password, salt, 10000 );
		this.password = password;
	}

	public byte[] getIv() {
		return iv.getIV();
	}

	public byte[] getSalt() {
		return salt;
	}

	@Override
	public String encrypt( String in ) {
		synchronized ( lock ) {
			return CryptoUtils.encryptString( cipher, key, iv, in );
		}
	}

	@Override
	public String decrypt( String in ) {
		synchronized ( lock ) {
			return CryptoUtils.decryptString( cipher, key, iv, in );
		}
	}

	public AesStringCipher(byte[] salt, byte[] iv, String password) {
		this.salt = salt;
		this.iv = new IvParameterSpec( iv );
		key = CryptoUtils.deriveKey( password, salt, 10000 );
		this.password = password;
	}

	public AesStringCipher( byte[] salt, byte[] iv, String password, int iterations ) {
		this.salt = salt;
		this.iv = new IvParameterSpec( iv );
		key = CryptoUtils.deriveKey( password, salt, iterations );
		this.password = password;
	}

	/**
	 * Create a new instance with the same configuration as other.
	 */
	public AesStringCipher( AesStringCipher other ) {
		// Reusing the derived key skips the costly PBKDF2 run, while the new instance still gets
		// its own Cipher and lock.
		this.salt = other.salt;
		this.iv = other.iv;
		this.key = other.key;
		this.password = other.password;
	}
}
