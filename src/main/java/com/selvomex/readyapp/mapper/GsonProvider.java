/*
 * Lazily builds one shared Gson that writes field names in upper camel case and handles Date
 * through DateJsonAdapter.
 */
package com.selvomex.readyapp.mapper;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Date;

public class GsonProvider {

	private static Gson gson;
	
	public static Gson getGson() {
		if(gson == null) {
			buildGson();
		}
		return gson;
	}
	
	private static void buildGson() {
		
		GsonBuilder gsonBuilder = new GsonBuilder();
		// For example, a field named serialNumber is written and read as SerialNumber.
		gsonBuilder.setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE);
        gsonBuilder.registerTypeAdapter(Date.class, new DateJsonAdapter());

		gson = gsonBuilder.create();
		
	}

	
}
