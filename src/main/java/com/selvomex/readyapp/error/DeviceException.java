/*
 * BaseAppException subclass that can only be built with a message.
 */
package com.selvomex.readyapp.error;

public class DeviceException extends BaseAppException {

	public DeviceException(String message) {
		super(message);
	}
}
