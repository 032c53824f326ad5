/*
 * Holds the three raw strings of a query and runs it against the server off the main thread.
 * executeInBackground reads the stored session cookie and the current event id when it is called,
 * sends this object as the body, and reports back through the callback on the main thread. Each
 * call posts exactly one of onComplete or onError.
 */
package com.raltalix.digivents.dto;

import android.os.Handler;
import android.os.Looper;

import com.raltalix.digivents.Utility;
import com.raltalix.digivents.components.DigiventsQueryCallback;
import com.raltalix.digivents.services.ServiceFactory;
import com.raltalix.digivents.services.ServiceResponse;

/**
 * A query of the server's tables (body of DigiventsService.executeQuery, as JSON fields, table,
 * where): SELECT fields FROM table WHERE where, within the current event.
 */
public class DigiventsQuery {
	/**
	 * Sent as set; a value no setter touched stays null.
	 */
	private String fields;
	private String table;
	private String where;

	public void setFields(String fields) {
		this.fields = fields;
	}

	public void setTable(String table) {
		this.table = table;
	}

	public void setWhere(String where) {
		this.where = where;
	}

	/** Runs the query on a worker thread; the callback runs on the main thread. */
	public void executeInBackground(final DigiventsQueryCallback callback) {
		// Posting through a Handler on the main Looper is what puts both callbacks on the UI
		// thread.
		final Handler main = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					final String cookie = ApplicationData.APPLICATION == null ? null
							: Utility.loadUserPreference(ApplicationData.APPLICATION, "AUTH_COOKIE");
					final ServiceResponse<DigiventsQueryResult> res = ServiceFactory.getService()
							.executeQuery(cookie, ApplicationData.ID_EVENTO(), DigiventsQuery.this).execute().body();
					// A null body, which Retrofit gives for a non-success HTTP status, or any
					// status other than ok (ignoring case) ends in onError.
					if (res == null || !"ok".equalsIgnoreCase(res.status)) {
						throw new Exception("query failed: " + (res == null ? "no reply" : res.error));
					}
					main.post(new Runnable() {
						@Override
						public void run() {
							// Never passes null: a missing result becomes an empty
							// DigiventsQueryResult.
							callback.onComplete(res.result != null ? res.result : new DigiventsQueryResult());
						}
					});
				} catch (final Exception e) {
					main.post(new Runnable() {
						@Override
						public void run() {
							callback.onError(e);
						}
					});
				}
			}
		}).start();
	}
}
