/*
 * Builds Retrofit clients that decode JSON with Gson, on top of OkHttp clients that share one
 * logging setup and 30-second connect and read timeouts. createClient keeps a single Retrofit in a
 * static field. createClientWithHosts builds a new certificate-pinned client on every call. Both
 * start from createHttpClientBuilder, whose log lines go through HttpLogger into AppLog at info
 * level.
 */
package com.selvomex.readyapp.api;

import app.util.AppLog;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import okhttp3.CertificatePinner;
import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class DeviceCheckApiClient {
	
	/**
	 * Written only by createClient and null until its first call; createClientWithHosts never
	 * reads or replaces it.
	 */
	private static Retrofit retrofit;
	
	public static Retrofit createClient(String url) {
		
		// Only the url of the first call takes effect: once the instance is cached, later calls
		// return it unchanged even when passed a different url.
		if(retrofit == null) {
			OkHttpClient.Builder httpClientBuilder = createHttpClientBuilder();
			
			AppLog.logDebug("DeviceCheckApiClient", "Endpoint: "+ url);
			
			Retrofit.Builder retrofitBuilder = new Retrofit.Builder();
			retrofitBuilder.baseUrl(url);
			retrofitBuilder.addConverterFactory(GsonConverterFactory.create());
			retrofitBuilder.client(httpClientBuilder.build());

			retrofit = retrofitBuilder.build();
		}

		return retrofit;
		
	}
	
	/**
	 * Returns an uncached client whose server certificates for the url's host must match one of
	 * the given pins. Throws MalformedURLException before anything is built if the url cannot be
	 * parsed.
	 */
	public static Retrofit createClientWithHosts(String url, String[] hosts) throws MalformedURLException {
		URL endpoint = new URL(url);
		
		CertificatePinner.Builder certificatePinnerBuilder = new CertificatePinner.Builder();
		// The pin is keyed by host name alone, so the scheme, port and path of the url play no
		// part in which connections are checked.
		certificatePinnerBuilder.add(endpoint.getHost(), hosts);
		CertificatePinner certificatePinner = certificatePinnerBuilder.build();
		
		OkHttpClient.Builder httpClientBuilder = createHttpClientBuilder();
		httpClientBuilder.certificatePinner(certificatePinner);
		
		AppLog.logDebug("DeviceCheckApiClient", "Endpoint: "+ url);
		
		Retrofit.Builder retrofitBuilder = new Retrofit.Builder();
		retrofitBuilder.baseUrl(url);
		retrofitBuilder.addConverterFactory(GsonConverterFactory.create());
		retrofitBuilder.client(httpClientBuilder.build());
		
		return retrofitBuilder.build();
	}
	
	/**
	 * Create a new, generic http client builder
	 *
	 * @return A new http client builder that can be adjusted to a specific server endpoint
	 */
	public static OkHttpClient.Builder createHttpClientBuilder() {

		// The logging level is fixed when the builder is made, so toggling AppLog afterwards does
		// not change clients that were already built.
		HttpLoggingInterceptor logging = new HttpLoggingInterceptor(new HttpLogger());
		if(AppLog.isEnabled()) {
			// BODY logs the headers and bodies of every request and response.
			logging.setLevel(HttpLoggingInterceptor.Level.BODY);
		} else {
			logging.setLevel(HttpLoggingInterceptor.Level.NONE);
		}

		OkHttpClient.Builder builder = new OkHttpClient.Builder();
		builder.addInterceptor(logging);

		builder.connectTimeout(30L, TimeUnit.SECONDS);
		builder.readTimeout(30L, TimeUnit.SECONDS);

		return builder;

	}

	private static class HttpLogger implements HttpLoggingInterceptor.Logger {

		@Override
		public void log(String message) {
			AppLog.logInfo("DeviceCheckApiClient", message);
		}

	}
}
