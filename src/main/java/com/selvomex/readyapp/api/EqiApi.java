/*
 * Declares one Retrofit POST that sends an EndpointQualityIndicatorRequest as the JSON body to the
 * install endpoint, with a fixed message-version header, and decodes the reply into an
 * EndpointQualityIndicatorResponse.
 */
package com.selvomex.readyapp.api;

import com.selvomex.readyapp.installationcheck.radiosurvey.dto.EndpointQualityIndicatorRequest;
import com.selvomex.readyapp.installationcheck.radiosurvey.dto.EndpointQualityIndicatorResponse;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Headers;
import retrofit2.http.POST;

public interface EqiApi {


	@Headers("X-KAM-MessageVersion: 1.0.0")
	@POST("/eqi/install")
	Call<EndpointQualityIndicatorResponse> postInstallIndicator(
			@Body EndpointQualityIndicatorRequest request);

}
