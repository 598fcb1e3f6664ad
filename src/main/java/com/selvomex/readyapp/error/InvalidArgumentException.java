package com.selvomex.readyapp.error;

/**
 * Declared final, unlike most siblings here, so it cannot be subclassed.
 */
public final class InvalidArgumentException extends app.exception.AppException {

	/**
	 * Create an <code>InvalidArgumentException</code> instance with the given message.
	 * The two int arguments are not stored.
	 *
	 * @param message the message
	 */
	public InvalidArgumentException(int func0, int func1, String message) {
		super(message);
	}

}
