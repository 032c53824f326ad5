/*
 * Keeps one Retrofit instance for ApplicationData.BASE_URL and creates service proxies from it;
 * MediolanumService reuses its Gson.
 */
package com.raltalix.digivents.services;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.raltalix.digivents.dto.ApplicationData;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The Retrofit services of the server at ApplicationData.BASE_URL, with Gson (every field, dates
 * as yyyy-MM-dd'T'HH:mm:ss). Rebuilt when BASE_URL changes.
 */
public class ServiceFactory {

	private static Retrofit retrofit;

	/**
	 * No Expose filtering is set, so every non-transient field is written and read.
	 */
	static final Gson GSON = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();

	private static synchronized Retrofit retrofit() {
		// Compared on every call, so a changed BASE_URL takes effect at the next getService;
		// Retrofit rejects a base address without a trailing slash.
		if (retrofit == null || !retrofit.baseUrl().toString().equals(ApplicationData.BASE_URL)) {
			retrofit = new Retrofit.Builder().baseUrl(ApplicationData.BASE_URL).addConverterFactory(GsonConverterFactory.create(GSON)).build();
		}
		return retrofit;
	}

	public static DigiventsService getService() {
		return retrofit().create(DigiventsService.class);
	}

	public static DigiventsApiService getApiService() {
		return retrofit().create(DigiventsApiService.class);
	}

	public static MediolanumService getMediolanumService() {
		return new MediolanumService();
	}
}
