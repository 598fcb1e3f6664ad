/*
 * Wraps an HMAC-SHA1 Mac keyed with the given bytes: feed data through any number of update calls,
 * then computeMac returns the digest and resets the Mac, so the same signer can start a new
 * message.
 */
package com.selvomex.readyapp.db.convert;

import app.util.AppLog;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Computes an HMAC-SHA1 over the supplied input.
 */
public class HmacSigner {

	private Mac mac;

	public HmacSigner( byte[] key ) throws NoSuchAlgorithmException {
		try {
			mac = Mac.getInstance( "HmacSHA1" );
			mac.init( new SecretKeySpec( key, mac.getAlgorithm() ) );
		}
		catch ( InvalidKeyException e ) {
			AppLog.logError( "HmacGenerator", "Error initiaing MAC instance", e );
		}
	}

	public void update( byte[] input, int offset, int length ) {
		mac.update( input, offset, length );
	}

	public byte[] computeMac() {
		return mac.doFinal();
	}
}
