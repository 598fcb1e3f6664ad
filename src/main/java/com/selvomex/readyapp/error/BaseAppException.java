/*
 * Abstract base that offers subclasses constructors with or without a message.
 */
package com.selvomex.readyapp.error;

public abstract class BaseAppException extends app.exception.AppException {

	public BaseAppException() {
		super();
	}

	public BaseAppException(String message) {
		super(message);
	}

}
