package com.selvomex.readyapp.db.convert;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptoUtils {

	private static SecureRandom random = new SecureRandom();

	/**
	 * Generate a new, strong key from a human readable password.
	 *
	 * Note: the iterations parameter affects both security and CPU load.
	 */
	static SecretKey deriveKey(String pass, byte[] salt, int iterations) {
		try {
			char[] password = pass.toCharArray();
			PBEKeySpec spec = new PBEKeySpec( password, salt, iterations, 32*8 );
			SecretKeyFactory f = SecretKeyFactory.getInstance( "PBKDF2WithHmacSHA1" );
			byte[] key = f.generateSecret( spec ).getEncoded();
			return new SecretKeySpec( key, "AES" );
		}
		catch ( GeneralSecurityException e ) {
			throw new RuntimeException( e );
		}
	}

	/**
	 * Create new strong AES key
	 *
	 * @throws NoSuchAlgorithmException
	 */
	public static SecretKey generateAesKey() throws NoSuchAlgorithmException {

		final SecureRandom randomGenerator = new SecureRandom();
		KeyGenerator keygen = KeyGenerator.getInstance( "AES" );

		// Specify that we want a key as strong as 256 bits.
		keygen.init( 256, randomGenerator );
		return keygen.generateKey();
	}

	/**
	 * Generate new salt for key generation
	 */
	static byte[] generateSalt() {
		byte[] salt = new byte[64];
		random.nextBytes( salt );
		return salt;
	}

	static IvParameterSpec generateIv( Cipher cipher ) {
		byte[] iv = new byte[cipher.getBlockSize()];
		random.nextBytes( iv );
		return new IvParameterSpec( iv );
	}

	public static Cipher newCipher() {
		try {
			return Cipher.getInstance( "AES/CBC/PKCS5Padding" );
		} catch ( GeneralSecurityException e ) {
			throw new RuntimeException( e );
		}
	}

	public static String encryptString( Cipher cipher, SecretKey key, IvParameterSpec iv, String input ) {
		return CryptoUtils.encodeBase64( CryptoUtils.encryptBytes( cipher, key, iv, input.getBytes( StandardCharsets.UTF_8 ) ) );
	}

	public static byte[] encryptBytes(Cipher cipher, SecretKey key, IvParameterSpec iv, byte[] input ) {
		try {
			cipher.init( Cipher.ENCRYPT_MODE, key, iv );
			return cipher.doFinal( input );
		}
		catch ( GeneralSecurityException e ) {
			throw new RuntimeException( e );
		}
	}

	/**
	 * Decrypt base64 representation of byte array. Expects a "format" of static AES scheme
	 * 128 bit IV padded by PKCS5|PKCS7 and CBC block mode.
	 *
	 * @param input Base64 input
	 * @return decoded output
	 */
	public static String decryptString( Cipher cipher, SecretKey key, IvParameterSpec iv, String input ) {
		byte[] encryptedInput = CryptoUtils.decodeBase64( input );
		byte[] clearInput = decryptBytes( cipher, key, iv, encryptedInput );
		return new String( clearInput, StandardCharsets.UTF_8 );
	}

	/**
	 * Decrypt from byte array to byte array. Expects a "format" of static AES scheme
	 * 128 bit IV padded by PKCS5|PKCS7 and CBC block mode.
	 *
	 * @param input Input byte array
	 * @return decoded byte array
	 */
	public static byte[] decryptBytes(Cipher cipher, SecretKey key, IvParameterSpec iv, byte[] input ) {
		try {
			cipher.init( Cipher.DECRYPT_MODE, key, iv );
			return cipher.doFinal( input );
		}
		catch ( GeneralSecurityException e ) {
			throw new RuntimeException( e );
		}
	}

	/**
	 * Decode a base64 encoded string.
	 *
	 * @param input base64 input
	 * @return decoded output
	 */
	public static byte[] decodeBase64( String input ) {
		return Base64.decode( input, Base64.NO_WRAP );
	}

	/**
	 * Encode a byte array to base64 string.
	 *
	 * @param input byte[]
	 */
	public static String encodeBase64( byte[] input ) {
		return Base64.encodeToString( input, Base64.NO_WRAP );
	}
}
