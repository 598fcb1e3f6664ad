package com.selvomex.readyapp.db.convert;

/**
 * Contract for cryptographic operations on Strings.
 */
public interface StringCipher {
	String encrypt( String in );
	String decrypt( String in );
}
