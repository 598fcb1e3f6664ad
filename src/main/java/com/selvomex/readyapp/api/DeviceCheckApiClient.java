package com.selvomex.readyapp.api;

import app.util.AppLog;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import k.g_2;
import k.x;

import n.s;

public class DeviceCheckApiClient {
	
	/**
	 * Cached by createClient only; createClientWithHosts never touches it.
	 */
	private static s retrofit;
	
	public static s createClient(String url) {
		
		// Built on the first call. Later calls return that same client and ignore their url
		// argument.
		if(retrofit == null) {
			x.b httpClientBuilder = createHttpClientBuilder();
			
			AppLog.logDebug("DeviceCheckApiClient", "Endpoint: "+ url);
			
			s.b retrofitBuilder = new s.b();
			retrofitBuilder.a(url);
			retrofitBuilder.a(n.x.a.a.a());
			retrofitBuilder.a(httpClientBuilder.a());

			retrofit = retrofitBuilder.a();
		}

		return retrofit;
		
	}
	
	/**
	 * Builds a fresh client on each call, with hosts registered on the certificate pinner under
	 * the endpoint's host name. Throws MalformedURLException if url cannot be parsed.
	 */
	public static s createClientWithHosts(String url, String[] hosts) throws MalformedURLException {
		URL endpoint = new URL(url);
		
		g_2.a certificatePinnerBuilder = new g_2.a();
		certificatePinnerBuilder.a(endpoint.getHost(), hosts);
		g_2 certificatePinner = certificatePinnerBuilder.a();
		
		x.b httpClientBuilder = createHttpClientBuilder();
		httpClientBuilder.a(certificatePinner);
		
		AppLog.logDebug("DeviceCheckApiClient", "Endpoint: "+ url);
		
		s.b retrofitBuilder = new s.b();
		retrofitBuilder.a(url);
		retrofitBuilder.a(n.x.a.a.a());
		retrofitBuilder.a(httpClientBuilder.a());
		
		return retrofitBuilder.a();
	}
	
	/**
	 * Create a new, generic http client builder
	 *
	 * @return A new http client builder that can be adjusted to a specific server endpoint
	 */
	public static x.b createHttpClientBuilder() {

		k.h0.a logging = new k.h0.a(new HttpLogger());
		// Bodies are logged only while AppLog is enabled; otherwise nothing is logged.
		if(AppLog.isEnabled()) {
			logging.a(k.h0.a.a_2.BODY);
		} else {
			logging.a(k.h0.a.a_2.NONE);
		}

		x.b builder = new x.b();
		builder.a(logging);

		builder.a(30L, TimeUnit.SECONDS);
		builder.b(30L, TimeUnit.SECONDS);

		return builder;

	}

	/**
	 * Sends each log line to AppLog under the client's tag.
	 */
	private static class HttpLogger implements k.h0.a.b {

		@Override
		public void a(String message) {
			AppLog.logInfo("DeviceCheckApiClient", message);
		}

	}
}
