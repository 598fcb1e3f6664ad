/*
 * Empty subclass of the parent exception that shares its simple name.
 */
package com.selvomex.readyapp.error;

public class AppException extends app.exception.AppException {
}
