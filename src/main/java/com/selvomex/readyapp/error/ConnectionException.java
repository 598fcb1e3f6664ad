/*
 * Exception with no members; only the implicit no-argument constructor exists.
 */
package com.selvomex.readyapp.error;

public class ConnectionException extends app.exception.AppException {

}
