/*
 * Exception built without a message, using only the parent's no-argument constructor.
 */
package com.selvomex.readyapp.error;

public class AuthException extends app.exception.AppException {
	
	public AuthException() {
		super();
	}

}
