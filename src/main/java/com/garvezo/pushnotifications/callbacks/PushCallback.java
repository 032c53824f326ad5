/*
 * Base type for the handlers the provider calls when a push arrives or is tapped;
 * PushCallbackParams carries the notification JSON, the focus flag and the system notification id.
 */
package com.garvezo.pushnotifications.callbacks;

import org.json.JSONObject;

/**
 * A callback the provider calls for a push (call(params)).
 */
public abstract class PushCallback {

	public abstract void call(PushCallbackParams params);

	/**
	 * A push as the callbacks see it. Its kind comes from the payload's custom data (the
	 * "additionalData" object when present): "sender_ID" marks a chat message, "message_ID" a push
	 * message, "content_available" = 1 a silent push.
	 */
	public static class PushCallbackParams {
		private final JSONObject pushData;
		private final boolean appInFocus;
		private final int androidNotificationId;

		public PushCallbackParams(JSONObject pushData, boolean appInFocus, int androidNotificationId) {
			this.pushData = pushData;
			this.appInFocus = appInFocus;
			this.androidNotificationId = androidNotificationId;
		}

		/**
		 * Every kind check reads through this. With no payload it gives an empty object, so all
		 * checks are false; otherwise it gives the additionalData object when there is one, else
		 * the payload itself, so flat payloads work too.
		 */
		private JSONObject data() {
			if (pushData == null) {
				return new JSONObject();
			}
			final JSONObject d = pushData.optJSONObject("additionalData");
			return d != null ? d : pushData;
		}

		public JSONObject getPushData() {
			return pushData;
		}

		public boolean isSilent() {
			// A missing or non-numeric value counts as 0, so the push is not silent.
			return data().optInt("content_available", 0) == 1;
		}

		public boolean isAppInFocus() {
			return appInFocus;
		}

		public boolean isChatMessage() {
			return data().has("sender_ID");
		}

		public boolean isPushMessage() {
			return data().has("message_ID");
		}

		public int getAndroidNotificationId() {
			return androidNotificationId;
		}
	}
}
