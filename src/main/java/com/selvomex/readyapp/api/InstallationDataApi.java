/*
 * Declares one Retrofit GET that looks up installation data by serial number and manufacturer,
 * both sent as query parameters, and decodes the reply as a list of DeviceInfo.
 */
package com.selvomex.readyapp.api;

import com.selvomex.readyapp.model.DeviceInfo;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface InstallationDataApi {

	@GET("installationdata")
	Call<List<DeviceInfo>> getInstallationData(
            @Query("serialNumber") String serialNumber,
            @Query("manufacturer") String manufacturer);

}
