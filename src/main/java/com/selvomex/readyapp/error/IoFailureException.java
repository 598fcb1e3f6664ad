/*
 * Exception that takes a message, optionally together with the exception behind it.
 */
package com.selvomex.readyapp.error;

public class IoFailureException extends app.exception.AppException {
	
	public IoFailureException(String msg) {
		super(msg);
	}
	
	public IoFailureException(String msg, Exception e) {
		super(msg, e);
	}
	
}
