/*
 * Implements PushProvider on the OneSignal SDK and a local store. initialize registers OneSignal
 * handlers: each arrival is first written to the store by keep and then passed to the received
 * callback, and each tap goes to the opened callback, both as PushCallbackParams built by call.
 * All reads and writes go through load and save, which turn the whole Store into one Gson JSON
 * string in private preferences and back. Writers are synchronized on this, so their
 * load-modify-save steps run one at a time. The channel list kept in the store also yields myId,
 * which chat sending and recent chats need.
 */
package com.garvezo.pushnotifications.providers;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.garvezo.pushnotifications.callbacks.PushCallback;
import com.garvezo.pushnotifications.dto.ChatMessage;
import com.garvezo.pushnotifications.dto.PushMessage;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.onesignal.OSNotification;
import com.onesignal.OSNotificationOpenResult;
import com.onesignal.OSNotificationPayload;
import com.onesignal.OneSignal;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * PushProvider on OneSignal. A channel is a OneSignal tag of this device; the user's own chat
 * channel is "chat_<user id>". A notification that arrives is kept on the device by its data: with
 * sender_ID as a ChatMessage, with message_ID as a PushMessage (id = message_ID); a silent one
 * (content_available = 1) is only passed to the callbacks. All is kept as one JSON value in the
 * preferences.
 */
public class OneSignalPushProvider extends PushProvider {

	private static final String PREFS = "pushnotifications";
	private static final String KEY = "store";
	/**
	 * The same pattern both writes and reads dates, so changing it makes dates already stored
	 * unreadable.
	 */
	private static final Gson GSON = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").create();

	/** What the device keeps. */
	private static class Store {
		/**
		 * These initialisers give a fresh store empty lists, and lists missing from stored JSON
		 * keep these empty values when Gson builds the object.
		 */
		List<PushMessage> pushMessages = new ArrayList<>();
		List<ChatMessage> chatMessages = new ArrayList<>();
		List<String> channels = new ArrayList<>();
	}

	private final Context context;
	private final PushCallback received;
	private final PushCallback opened;
	private String deviceId = "";

	/** received and opened are told of each arrival and tap (null: nobody). */
	public OneSignalPushProvider(Context context, PushCallback received, PushCallback opened) {
		// The application context keeps no activity alive while PushManager holds this provider
		// for the life of the process.
		this.context = context.getApplicationContext();
		this.received = received;
		this.opened = opened;
	}

	@Override
	public void initialize() {
		OneSignal.startInit(context)
				.setNotificationReceivedHandler(new OneSignal.NotificationReceivedHandler() {
					@Override
					public void notificationReceived(OSNotification notification) {
						// keep runs before the callback, so a received callback that reads the
						// store already finds the new message.
						keep(notification.payload);
						call(received, notification);
					}
				})
				.setNotificationOpenedHandler(new OneSignal.NotificationOpenedHandler() {
					@Override
					public void notificationOpened(OSNotificationOpenResult result) {
						call(opened, result.notification);
					}
				})
				.init();
		OneSignal.idsAvailable(new OneSignal.IdsAvailableHandler() {
			@Override
			public void idsAvailable(String userId, String registrationId) {
				deviceId = userId;
			}
		});
	}

	/**
	 * A null callback is skipped. Otherwise the payload is rebuilt as JSON: notificationID always,
	 * and title, body and additionalData only when not null, since putOpt skips nulls.
	 * PushCallbackParams then finds the custom fields under additionalData.
	 */
	private void call(PushCallback callback, OSNotification n) {
		if (callback == null) {
			return;
		}
		try {
			JSONObject data = new JSONObject().put("notificationID", n.payload.notificationID)
					.putOpt("title", n.payload.title).putOpt("body", n.payload.body)
					.putOpt("additionalData", n.payload.additionalData);
			callback.call(new PushCallback.PushCallbackParams(data, n.isAppInFocus, n.androidNotificationId));
		} catch (JSONException e) {
			Log.e("PUSH", "push not passed on", e);
		}
	}

	private synchronized void keep(OSNotificationPayload payload) {
		final JSONObject d = payload.additionalData;
		// Payloads without custom data, and silent ones, are not stored.
		if (d == null || d.optInt("content_available", 0) == 1) {
			return;
		}
		final Store s = load();
		if (d.has("sender_ID")) {
			// recipient_ID defaults to this user's id taken from the channels. The local id is one
			// more than the highest id kept.
			s.chatMessages.add(new ChatMessage(nextChatId(s), d.optLong("sender_ID"), d.optLong("recipient_ID", myId(s)),
					payload.body, new Date(), false));
		} else if (d.has("message_ID")) {
			// The server's message_ID becomes the local id, so a repeated arrival adds a second
			// entry with the same id.
			s.pushMessages.add(new PushMessage(d.optLong("message_ID"), payload.title, payload.body, new Date(), null));
		} else {
			return;
		}
		save(s);
	}

	private SharedPreferences prefs() {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	private Store load() {
		final String json = prefs().getString(KEY, null);
		return json == null ? new Store() : GSON.fromJson(json, Store.class);
	}

	private void save(Store s) {
		// apply writes to disk in the background, but the in-memory preferences hold the value at
		// once, so the next load reads it.
		prefs().edit().putString(KEY, GSON.toJson(s)).apply();
	}

	/** The user's id, from the chat_<id> channel this device holds; 0 without one. */
	private static long myId(Store s) {
		for (String c : s.channels) {
			// Only the first channel made of chat_ and digits counts; for chat_42, substring(5)
			// gives 42.
			if (c.matches("chat_\\d+")) {
				return Long.parseLong(c.substring(5));
			}
		}
		return 0;
	}

	private static long nextChatId(Store s) {
		// Ids start at 1: an empty list gives 0 + 1, and with ids 3 and 7 the next id is 8.
		long max = 0;
		for (ChatMessage m : s.chatMessages) {
			max = Math.max(max, m.getId());
		}
		return max + 1;
	}

	private static boolean between(ChatMessage m, long a, long b) {
		// Matches either direction, so (a, b) selects the same conversation as (b, a).
		return m.getIdSender() == a && m.getIdRecipient() == b || m.getIdSender() == b && m.getIdRecipient() == a;
	}

	@Override
	public List<PushMessage> getPushMessages() {
		return load().pushMessages;
	}

	@Override
	public PushMessage getPushMessage(long idPushMessage) throws Exception {
		for (PushMessage m : load().pushMessages) {
			if (m.getId() == idPushMessage) {
				return m;
			}
		}
		throw new Exception("No push message " + idPushMessage);
	}

	@Override
	public int getPushMessagesPendingCount() {
		int n = 0;
		for (PushMessage m : load().pushMessages) {
			if (!m.isRead()) {
				n++;
			}
		}
		return n;
	}

	@Override
	public int getAbsoluteMessagesPendingCount() {
		int n = getPushMessagesPendingCount();
		for (ChatMessage m : load().chatMessages) {
			if (!m.isRead()) {
				n++;
			}
		}
		return n;
	}

	@Override
	public synchronized void setPushMessageAsRead(PushMessage pushMessage) {
		// An already read message keeps its first read time. The time is also set on the caller's
		// object and on every stored entry with the same id.
		final Date readOn = pushMessage.isRead() ? pushMessage.getReadOn() : new Date();
		pushMessage.setReadOn(readOn);
		final Store s = load();
		for (PushMessage m : s.pushMessages) {
			if (m.getId() == pushMessage.getId()) {
				m.setReadOn(readOn);
			}
		}
		save(s);
	}

	@Override
	public List<ChatMessage> getChatMessages(long idSender, long idRecipient) {
		final List<ChatMessage> list = new ArrayList<>();
		for (ChatMessage m : load().chatMessages) {
			if (between(m, idSender, idRecipient)) {
				list.add(m);
			}
		}
		return list;
	}

	@Override
	public int getChatMessagesPendingCount(long idSender, long idRecipient) {
		int n = 0;
		for (ChatMessage m : getChatMessages(idSender, idRecipient)) {
			if (!m.isRead()) {
				n++;
			}
		}
		return n;
	}

	@Override
	public synchronized void setChatMessageAsRead(ChatMessage chatMessage) {
		final Store s = load();
		for (int i = 0; i < s.chatMessages.size(); i++) {
			final ChatMessage m = s.chatMessages.get(i);
			if (m.getId() == chatMessage.getId()) {
				// Every entry with this id is replaced by a copy whose read flag is true.
				s.chatMessages.set(i, new ChatMessage(m.getId(), m.getIdSender(), m.getIdRecipient(), m.getText(), m.getDate(), true));
			}
		}
		save(s);
	}

	/** The other users of the kept chats, the latest first. */
	@Override
	public List<Integer> getRecentChats() {
		final Store s = load();
		final long me = myId(s);
		final List<Integer> ids = new ArrayList<>();
		// Messages are appended as they arrive or are sent, so walking from the end meets the
		// newest first, and each partner is kept at its first sight. The partner is the recipient
		// when this user sent the message, else the sender.
		for (int i = s.chatMessages.size() - 1; i >= 0; i--) {
			final ChatMessage m = s.chatMessages.get(i);
			final Integer other = (int) (m.getIdSender() == me ? m.getIdRecipient() : m.getIdSender());
			if (!ids.contains(other)) {
				ids.add(other);
			}
		}
		return ids;
	}

	/** The push message that arrived last, or null. */
	@Override
	public PushMessage getLastUserMessage() {
		final List<PushMessage> list = load().pushMessages;
		return list.isEmpty() ? null : list.get(list.size() - 1);
	}

	/** The chat status is the device's tag "chatStatus" ("1" on, "0" off). */
	@Override
	public void setChatStatus(boolean enable) {
		OneSignal.sendTag("chatStatus", enable ? "1" : "0");
	}

	/** Posts the message to the recipient's chat channel and keeps it (as read); the sender is this user. */
	@Override
	public ChatMessage sendChatMessage(String senderName, long idRecipient, String message) throws Exception {
		if (message == null || message.trim().isEmpty()) {
			throw new IllegalArgumentException("Empty chat message");
		}
		final long me = myId(load());
		if (me == 0) {
			throw new IllegalStateException("No chat channel of this user");
		}
		// Targets every device that holds the tag chat_<idRecipient>. It carries sender_ID and
		// recipient_ID, so keep on the receiving device stores it as a chat message.
		final JSONObject notification = new JSONObject()
				.put("headings", new JSONObject().put("en", senderName))
				.put("contents", new JSONObject().put("en", message))
				.put("data", new JSONObject().put("sender_ID", me).put("recipient_ID", idRecipient))
				.put("filters", new JSONArray().put(new JSONObject().put("field", "tag")
						.put("key", "chat_" + idRecipient).put("relation", "exists")));
		// The latch turns OneSignal's asynchronous reply into a call that blocks the calling
		// thread for up to 30 seconds. ok is a one-element array so that the anonymous handler can
		// set it.
		final CountDownLatch done = new CountDownLatch(1);
		final boolean[] ok = {false};
		OneSignal.postNotification(notification, new OneSignal.PostNotificationResponseHandler() {
			@Override
			public void onSuccess(JSONObject response) {
				ok[0] = true;
				done.countDown();
			}

			@Override
			public void onFailure(JSONObject response) {
				done.countDown();
			}
		});
		// A timeout and onFailure both throw; only onSuccess before the deadline goes on to store
		// the message.
		if (!done.await(30, TimeUnit.SECONDS) || !ok[0]) {
			throw new Exception("Chat message not sent");
		}
		// The lock is taken only for storing, not while waiting for the network, so other writers
		// are not held up by the wait.
		synchronized (this) {
			final Store s = load();
			// Sent messages are stored as read, so they never count as pending.
			final ChatMessage sent = new ChatMessage(nextChatId(s), me, idRecipient, message, new Date(), true);
			s.chatMessages.add(sent);
			save(s);
			return sent;
		}
	}

	@Override
	public synchronized void subscribeChannel(String idChannel) {
		OneSignal.sendTag(idChannel, "1");
		final Store s = load();
		if (!s.channels.contains(idChannel)) {
			s.channels.add(idChannel);
			save(s);
		}
	}

	@Override
	public synchronized void unsubscribeChannel(String idChannel) {
		OneSignal.deleteTag(idChannel);
		final Store s = load();
		s.channels.remove(idChannel);
		save(s);
	}

	@Override
	public synchronized void unsubscribeAllChannels() {
		final Store s = load();
		for (String c : s.channels) {
			OneSignal.deleteTag(c);
		}
		s.channels.clear();
		save(s);
	}

	/** The OneSignal player id of this device ("" until known). */
	@Override
	public String getDeviceId() {
		return deviceId;
	}
}
