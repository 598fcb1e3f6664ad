package com.selvomex.readyapp.error;

/**
 * A ProtocolException that carries the exception that caused it.
 */
public class WrappedProtocolException extends ProtocolException {

	public WrappedProtocolException(String message, Exception cause) {
		super(message, cause);
	}
}
