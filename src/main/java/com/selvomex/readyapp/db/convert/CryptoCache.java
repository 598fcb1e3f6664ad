package com.selvomex.readyapp.db.convert;

import android.util.LruCache;

/**
 * A simple LRU cache for encrypted and decrypted strings with a rough estimate of the memory usage.
 */

public class CryptoCache extends LruCache<String, String> {

	// We estimate the memory usage of string entries as the contents of the string
	// plus a fixed overhead, aligned to 8 bytes.

	public CryptoCache(int maxSize) {
		super( maxSize );
	}

	@Override
	protected int sizeOf(String key, String value) {
		return estimateSize( key ) + estimateSize( value );
	}

	private final int estimateSize( String str ) {
		int s = str.length() * 2; // each char takes 2 bytes

		int estimatedSize = s + 38;
		int alignedSize = (estimatedSize + (8-1)) / 8 * 8;
		return alignedSize;
	}
}
