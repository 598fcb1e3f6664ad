package com.selvomex.meterdriver.deviceidentification;

import java.io.InputStream;

/**
 * Provides the device table, deserialized from a JSON stream.
 */
public interface IDeviceTableFactory  {

	/**
	 * DeviceTableFactory keeps a default table when the stream cannot be parsed.
	 */
	void setDeviceTable(InputStream stream);
	
	IDeviceTable getDeviceTable();
}
