/*
 * Exception with an optional integer status code that defaults to 0. The wrapping constructor
 * prefers the message of the wrapped exception's cause and copies the code only from another
 * StatusCodeException.
 */
package com.selvomex.readyapp.error;

public class StatusCodeException extends app.exception.AppException {
	private int statusCode;
	
	public StatusCodeException(String message) {
		super(message);
	}

	public int getStatusCode() {
		return statusCode;
	}
	
	public StatusCodeException(Exception e) {
		super(e.getCause() != null ? e.getCause().getMessage() : e.getMessage(), e);
		if (e instanceof StatusCodeException) statusCode = ((StatusCodeException)e).getStatusCode();
	}

	public StatusCodeException(String msg, int statusCode) {
		super(msg);
		this.statusCode = statusCode;
	}
}
