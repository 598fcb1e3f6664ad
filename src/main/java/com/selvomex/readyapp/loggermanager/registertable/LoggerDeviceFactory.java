package com.selvomex.readyapp.loggermanager.registertable;

import app.module.ModuleTypeResponse;
import app.util.AppLog;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.GsonBuilder;
import kotlin.io.TextStreamsKt;
import kotlin.text.Charsets;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * A logger device factory, which loads the logger device register table.
 */
public final class LoggerDeviceFactory implements DeviceFactory {

	/**
	 * Logger device table, or null if none is loaded.
	 */
	private DeviceLookup deviceTable;

	public static final class Companion
	{
		private Companion() {
		}
	}
	static { new Companion(); }

	/**
	 * Loads the logger device register table from an input stream.
	 *
	 * @param inStr the stream of the table, or null to clear the table
	 */
	@Override
	public final void load(InputStream inStr) {
		// Null clears the table, after which findDevice returns null for every lookup.
		if (inStr == null) {
			this.deviceTable = null;
			AppLog.logDebug("LoggerDeviceFactory", "Logger device register table cleared");
		} else {
			try {
				String jsonTable;
				// Decoded as UTF-8 regardless of platform default; closing the reader also closes
				// inStr.
				try (BufferedReader reader = new BufferedReader(new InputStreamReader(inStr, Charsets.UTF_8), 8192)) {
					jsonTable = TextStreamsKt.readText(reader);
				}

				GsonBuilder gsonBuilder = new GsonBuilder();
				// Keys match fields with the first letter upper-cased, so field fooBar reads key
				// FooBar.
				gsonBuilder.setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE);
				this.deviceTable = gsonBuilder.create().fromJson(jsonTable, LoggerDeviceTable.class);
				AppLog.logDebug("LoggerDeviceFactory", "Logger device register table created");
			} catch (IOException e) {
				AppLog.logErrorWithThrowable("LoggerDeviceFactory", "Failed to read logger device register table!", e);
			}
		}

	}

	/**
	 * Finds the device for the given type response.
	 *
	 * @param typeResponse the type response
	 * @return the device from the logger device table, or null if no table is loaded
	 */
	@Override
	public final ReadableRegisterProvider findDevice(ModuleTypeResponse typeResponse) {
		// Read once into a local so the check and the call see the same table.
		DeviceLookup table = this.deviceTable;
		return table != null ? table.getDevice(typeResponse) : null;
	}

	public LoggerDeviceFactory() {
	}
}
