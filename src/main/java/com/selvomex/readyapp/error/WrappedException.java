/*
 * Exception that wraps a ConnectionError, uses its toString as the message and keeps it in a
 * public field.
 */
package com.selvomex.readyapp.error;

import com.selvomex.readyapp.connection.ConnectionError;

public class WrappedException extends app.exception.AppException {
	public final ConnectionError cause;

	public WrappedException(ConnectionError cause) {
		super(cause.toString());
		this.cause = cause;
	}
}
