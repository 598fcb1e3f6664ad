/*
 * Pairs an ErrorReason with an optional detail text. The one-argument constructor leaves the
 * detail null, which toString prints as null.
 */
package com.selvomex.readyapp.logger2;

public class LoggerManagerError {
	protected ErrorReason errorType;
	protected String errorDetail;

	public LoggerManagerError(final ErrorReason errorType) {
		this(errorType, null);
	}

	public String getErrorDetail() {
		return errorDetail;
	}

	public ErrorReason getErrorType() {
		return errorType;
	}

	/**
	 * Produces text such as LoggerManagerError{errorType=…, errorDetail='…'}, used in the log
	 * lines.
	 */
	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		sb.append("LoggerManagerError");
		sb.append("{errorType=").append(errorType);
		sb.append(", errorDetail='").append(errorDetail).append('\'');
		sb.append('}');
		return sb.toString();
	}

	public LoggerManagerError(final ErrorReason errorType, final String errorDetail) {
		this.errorType = errorType;
		this.errorDetail = errorDetail;
	}
}
