package com.selvomex.readyapp.db.convert;

import android.util.LruCache;

/**
 *
 * A caching wrapper for decorating StringCipher instances.
 *
 * Maintains a cache from encrypted values to decrypted values.
 * Size of the cache is defined externally using a CryptoCache instance.
 *
 * Since the cache maintains a reference to the decrypted values, it is not suited
 * for highly sensitive information such as passwords.
 *
 * By using output from this class you accept security risks similar to wrapping
 * your decrypted values in a strong reference.
 *
 */
public class CachingStringCipher implements StringCipher {

	private final StringCipher crypto;
	private final LruCache<String, String> cache;

	public CachingStringCipher( StringCipher crypt, CryptoCache cache ) {
		if ( crypt == null ) {
			throw new NullPointerException( "crypto must not be null" );
		}
		if ( cache == null ) {
			throw new NullPointerException( "crypoCache must not be null" );
		}
		this.crypto = crypt;
		this.cache = cache;
	}

	@Override
	public String encrypt( String in ) {
		String out = crypto.encrypt( in );
		cache.put( out, in );
		return out;
	}

	@Override
	public String decrypt( String in ) {
		String out = cache.get( in );
		if ( out == null ) {
			out = crypto.decrypt( in );
			cache.put( in, out );
		}
		return out;
	}
}
