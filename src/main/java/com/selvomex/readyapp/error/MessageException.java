package com.selvomex.readyapp.error;

/**
 * Final and message-only; the message is its sole payload.
 */
public final class MessageException extends app.exception.AppException {

	/**
	 * Create a <code>MessageException</code> instance with the specified message.
	 *
	 * @param message the message
	 */
	public MessageException(String message) {
		super(message);
	}


}
