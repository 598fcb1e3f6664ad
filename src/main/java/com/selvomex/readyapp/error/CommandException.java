/*
 * Exception that carries a caller-supplied message and adds nothing else.
 */
package com.selvomex.readyapp.error;

public class CommandException extends app.exception.AppException {

	public CommandException(String message) {
		super(message);
	}
}
