package com.selvomex.readyapp.loggermanager.registertable;

import app.module.ModuleTypeResponse;

/**
 * A device lookup interface, implemented by the logger device table, which is used to find the logger device.
 */
public interface DeviceLookup {

	/**
	 * Gets the actual device.
	 *
	 * @param typeResponse the type response
	 * @return the device
	 */
	ReadableRegisterProvider getDevice(ModuleTypeResponse typeResponse);

}
