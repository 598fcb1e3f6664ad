package com.selvomex.readyapp.api;

import com.selvomex.readyapp.installationcheck.radiosurvey.dto.EndpointQualityIndicatorRequest;
import com.selvomex.readyapp.installationcheck.radiosurvey.dto.EndpointQualityIndicatorResponse;

import n.y.i_2;
import n.y.l_2;

public interface EqiApi {


	/**
	 * Every call carries the fixed message version 1.0.0.
	 */
	@i_2("X-KAM-MessageVersion: 1.0.0")
	@l_2("/eqi/install")
	n.b<EndpointQualityIndicatorResponse> postInstallIndicator(
			@n.y.a EndpointQualityIndicatorRequest request);

}
