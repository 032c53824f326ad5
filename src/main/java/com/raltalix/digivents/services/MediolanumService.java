/*
 * Posts a payload of id and action as JSON to the trace address and returns the reply text. trace
 * blocks the calling thread, so on Android it must run off the main thread.
 */
package com.raltalix.digivents.services;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The trace service of one customer's events: trace(p) posts the action as JSON and returns the
 * reply. Its address is a setting (system property "app.traceUrl").
 */
public class MediolanumService {

	/**
	 * Read once when the class loads; the system property overrides the built-in address.
	 */
	public static String URL = System.getProperty("app.traceUrl", "http://trace.customer.example/2016/ws/trace");

	public static class Payload {
		private String id;
		private String action;

		public void setId(String id) {
			this.id = id;
		}

		public void setAction(String action) {
			this.action = action;
		}
	}

	/** Sends the payload (synchronously) and returns the reply's text. */
	public Object trace(Payload p) throws IOException {
		final RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), ServiceFactory.GSON.toJson(p));
		// A new client per call; a non-2xx status becomes an IOException, and the finally closes
		// the response either way.
		final Response resp = new OkHttpClient().newCall(new Request.Builder().url(URL).post(body).build()).execute();
		try {
			if (!resp.isSuccessful()) {
				throw new IOException("HTTP " + resp.code());
			}
			return resp.body().string();
		} finally {
			resp.close();
		}
	}
}
