package com.selvomex.readyapp.loggermanager.registertable;

import app.module.ModuleTypeResponse;

import java.io.InputStream;

/**
 * The device factory interface.
 */
public interface DeviceFactory {

	/**
	 * Finds the device for the given module type response.
	 *
	 * @param moduleTypeResponse the module type response
	 * @return the device
	 */
	ReadableRegisterProvider findDevice(ModuleTypeResponse moduleTypeResponse);

	/**
	 * Loads the device table, which contains the readable registers of the logger devices.
	 *
	 * @param inStr the input stream of the device table
	 */
	void load(InputStream inStr);

}
