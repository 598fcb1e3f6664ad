/*
 * Checked exception with no fields, message or error code of its own.
 */
package com.selvomex.readyapp.installation.mode;

public class InstallationAbortedException extends Exception {
}
