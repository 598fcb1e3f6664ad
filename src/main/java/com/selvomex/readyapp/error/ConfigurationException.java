/*
 * Exception whose reason string is passed through as the parent's message.
 */
package com.selvomex.readyapp.error;

public class ConfigurationException extends app.exception.AppException {

	public ConfigurationException(String reason) {
		super(reason);
	}
}
