/*
 * Exception with no members; only the implicit no-argument constructor exists.
 */
package com.selvomex.readyapp.error;

public class ResponseException extends app.exception.AppException {
}
