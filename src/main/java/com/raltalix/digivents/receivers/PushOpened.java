/*
 * Reacts when the user opens a push from the push library, choosing what to do by push type and by
 * whether the app is in focus. When the app is in focus, chat and message pushes are announced
 * again through local broadcasts that carry the notification id. Otherwise a chat push opens
 * ChatActivity for its sender, and a message push fetches the message and opens MessaggioActivity,
 * or MessaggiActivity if the fetch fails. Silent pushes do nothing.
 */
package com.raltalix.digivents.receivers;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.garvezo.pushnotifications.PushManager;
import com.garvezo.pushnotifications.callbacks.AsyncCallback;
import com.garvezo.pushnotifications.callbacks.PushCallback;
import com.garvezo.pushnotifications.callbacks.PushOpenedCallback;
import com.garvezo.pushnotifications.dto.PushMessage;
import com.raltalix.digivents.activities.ChatActivity;
import com.raltalix.digivents.activities.MessaggiActivity;
import com.raltalix.digivents.activities.MessaggioActivity;
import com.raltalix.digivents.dto.ApplicationData;

import org.json.JSONException;
import org.json.JSONObject;

public class PushOpened extends PushOpenedCallback {
	@Override
	protected void onPushOpened(PushCallback.PushCallbackParams pushCallbackParams) {
		try {
			JSONObject jsonData = pushCallbackParams.getPushData();
			if(jsonData != null) {
				// Ids such as sender_ID and message_ID are read from inside additionalData when
				// that wrapper exists, and from the top level otherwise.
				if(jsonData.has("additionalData")) {
					jsonData = jsonData.getJSONObject("additionalData");
				}
			}
			if (!pushCallbackParams.isSilent()) {
				if (pushCallbackParams.isAppInFocus()) {
					if (pushCallbackParams.isChatMessage()) {
						Intent i = new Intent ("com.digivents.action.CHAT_MESSAGE_OPENED");
						i.putExtra("idUser", jsonData.getLong("sender_ID"));
						i.putExtra("notificationId", pushCallbackParams.getAndroidNotificationId());
						LocalBroadcastManager.getInstance(ApplicationData.APPLICATION).sendBroadcast(i);
					} else if (pushCallbackParams.isPushMessage()) {
						Intent i = new Intent ("com.digivents.action.PUSH_MESSAGE_OPENED");
						i.putExtra("notificationId", pushCallbackParams.getAndroidNotificationId());
						i.putExtra("messageId", jsonData.getLong("message_ID"));
						LocalBroadcastManager.getInstance(ApplicationData.APPLICATION).sendBroadcast(i);
					}
				} else {
					if (jsonData != null) {
						if (pushCallbackParams.isChatMessage()) {
							Intent i = new Intent(ApplicationData.APPLICATION, ChatActivity.class);
							// NEW_TASK is needed because the activity is started from the
							// application context rather than from an activity. MULTIPLE_TASK lets
							// it open in a separate task.
							i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
							i.putExtra("idUser", jsonData.getLong("sender_ID"));
							ApplicationData.APPLICATION.startActivity(i);
						} else if (pushCallbackParams.isPushMessage()) {
							final long messageId = jsonData.getLong("message_ID");
							// If the push library is not initialised, a message push opens
							// nothing.
							if (PushManager.libraryInitialized()) {
								PushManager.getPushProvider().getPushMessageAsync(messageId, new AsyncCallback<PushMessage>() {
									@Override
									public void done(PushMessage pushMessage) {
										String body = MessaggioActivity.readAndFormatMessage(ApplicationData.APPLICATION, pushMessage);
										Intent i = new Intent(ApplicationData.APPLICATION, MessaggioActivity.class);
										i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
										i.putExtra("subject", pushMessage.getSubject());
										i.putExtra("body", body);
										ApplicationData.APPLICATION.startActivity(i);
									}

									@Override
									public void error(Exception e) {
										Intent i = new Intent(ApplicationData.APPLICATION, MessaggiActivity.class);
										i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
										ApplicationData.APPLICATION.startActivity(i);
									}
								});
							}
						}
					}
				}
			}
		} catch (JSONException e) {
			// A missing or non-numeric id ends handling here, with only a logged stack trace.
			e.printStackTrace();
		}
	}
}
