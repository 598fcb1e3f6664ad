package com.selvomex.readyapp.api;

import com.selvomex.readyapp.model.DeviceInfo;

import java.util.List;

import n.y.e_2;
import n.y.q;

public interface InstallationDataApi {

	/**
	 * Looks up installation data by serial number and manufacturer.
	 */
	@e_2("installationdata")
	n.b<List<DeviceInfo>> getInstallationData(
            @q("serialNumber") String serialNumber,
            @q("manufacturer") String manufacturer);

}
