/*
 * Concrete BaseAppException that exposes both parent constructors, with or without a message.
 */
package com.selvomex.readyapp.error;

public class DefaultAppException extends BaseAppException {

	public DefaultAppException() {
		super();
	}

	public DefaultAppException(String message) {
		super(message);
	}

}
