package com.selvomex.readyapp.error;

/**
 * Instances built with a code cannot be told apart from message-only ones.
 */
public class ProtocolException extends app.exception.AppException {
	
	/**
	 * Create a <code>ProtocolException</code> instance. The code is not stored.
	 */
	public ProtocolException(int code, String message) {
		super(message);
	}
	
	/**
	 * Create a <code>ProtocolException</code> instance.
	 */
	public ProtocolException(String message) {
		super(message);
	}

	public ProtocolException(String message, Exception cause) {
		super(message, cause);
	}
	
}
