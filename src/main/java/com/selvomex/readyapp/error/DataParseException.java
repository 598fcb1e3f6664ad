/*
 * Exception that takes only a message and passes it to the parent.
 */
package com.selvomex.readyapp.error;

public class DataParseException extends app.exception.AppException {
	public DataParseException(String msg) {
		super(msg);
	}
}
