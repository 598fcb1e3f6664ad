/*
 * Exception without a message that reports, through a public final field, which of five fixed
 * validation reasons applies.
 */
package com.selvomex.readyapp.error;

public class FileValidationException extends app.exception.AppException {
	public enum ValidationReason {
		InvalidHash, InvalidFile, InvalidSignature, InvalidEncryption, InvalidJson
	}

	public final ValidationReason reason;

	public FileValidationException(ValidationReason reason) {
		this.reason = reason;
	}
}
