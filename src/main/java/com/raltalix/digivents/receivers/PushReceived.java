/*
 * Handles a push as it arrives. For a non-silent push while the app is in focus, it announces chat
 * and message pushes through local broadcasts that carry the notification id. In any other case it
 * does nothing.
 */
package com.raltalix.digivents.receivers;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.garvezo.pushnotifications.callbacks.PushCallback;
import com.garvezo.pushnotifications.callbacks.PushReceivedCallback;
import com.raltalix.digivents.dto.ApplicationData;

import org.json.JSONException;
import org.json.JSONObject;

public class PushReceived extends PushReceivedCallback {
	@Override
	protected void onPushReceived(PushCallback.PushCallbackParams pushCallbackParams) {
		try {
			JSONObject jsonData = pushCallbackParams.getPushData();
			if(jsonData != null) {
				// As with opened pushes, sender_ID is read from inside additionalData when that
				// wrapper is present.
				if(jsonData.has("additionalData")) {
					jsonData = jsonData.getJSONObject("additionalData");
				}
			}
			if (!pushCallbackParams.isSilent()) {
				if (pushCallbackParams.isAppInFocus()) {
					if (pushCallbackParams.isChatMessage()) {
						Intent i = new Intent ("com.digivents.action.CHAT_MESSAGE_RECEIVED");
						i.putExtra("idUser", jsonData.getLong("sender_ID"));
						i.putExtra("notificationId", pushCallbackParams.getAndroidNotificationId());
						LocalBroadcastManager.getInstance(ApplicationData.APPLICATION).sendBroadcast(i);
					} else if (pushCallbackParams.isPushMessage()) {
						// Unlike the chat case, this broadcast carries only the notification id,
						// with no sender or message id.
						Intent i = new Intent ("com.digivents.action.PUSH_MESSAGE_RECEIVED");
						i.putExtra("notificationId", pushCallbackParams.getAndroidNotificationId());
						LocalBroadcastManager.getInstance(ApplicationData.APPLICATION).sendBroadcast(i);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
