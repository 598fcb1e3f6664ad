package com.selvomex.readyapp.mapper;

import f.a.c.d_2;
import f.a.c.f_2;
import f.a.c.g_2;

import java.util.Date;

public class GsonProvider {

	private static f_2 gson;
	
	/**
	 * Built once on first call and shared afterwards; Date values go through DateJsonAdapter in
	 * both directions.
	 */
	public static f_2 getGson() {
		if(gson == null) {
			buildGson();
		}
		return gson;
	}
	
	private static void buildGson() {
		
		g_2 gsonBuilder = new g_2();
		gsonBuilder.a(d_2.UPPER_CAMEL_CASE);
        gsonBuilder.a(Date.class, new DateJsonAdapter());

		gson = gsonBuilder.a();
		
	}

	
}
