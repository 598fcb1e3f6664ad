/*
 * Concrete BaseAppException with only the implicit no-argument constructor.
 */
package com.selvomex.readyapp.error;

public class AppFailureException extends BaseAppException {
}
