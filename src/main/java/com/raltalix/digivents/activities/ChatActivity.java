/*
 * Shows and sends chat messages through PushManager's push provider, between the logged user
 * (ApplicationData.ID_USER) and the user named in the extra. refreshMessages is the one path that
 * loads the list. onCreate calls it, and so do a successful send, a matching push delivered to
 * onPushMessageReceived and a local broadcast caught by mParseChat. Each path first checks that
 * the push library is initialized and otherwise does nothing. The local receiver is registered in
 * onCreate and unregistered in onDestroy, so those two must stay paired.
 */
package com.raltalix.digivents.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.garvezo.pushnotifications.PushManager;
import com.garvezo.pushnotifications.callbacks.AsyncCallback;
import com.garvezo.pushnotifications.dto.ChatMessage;
import com.raltalix.digivents.R;
import com.raltalix.digivents.Utility;
import com.raltalix.digivents.dto.ApplicationData;
import com.raltalix.digivents.dto.Utente;

import org.json.JSONObject;

import java.text.DateFormat;
import java.util.List;

/**
 * The chat with the user "idUser": the messages between this user and that one, oldest first, and
 * a field to send one. The shown messages of that user are marked read. A chat push from that user
 * (CHAT_MESSAGE_RECEIVED, or the Parse receiver's "com.raltalix.digivents.CHAT") reloads the list.
 */
public class ChatActivity extends DeaActivity {

	/**
	 * The first is compared with the pushed intent's action ignoring case; the second is the
	 * action of the local receiver's filter.
	 */
	public static final String ACTION_CHAT_MESSAGE_RECEIVED = "com.digivents.action.CHAT_MESSAGE_RECEIVED";
	public static final String ACTION_PARSE_CHAT = "com.raltalix.digivents.CHAT";

	/**
	 * 0 when the extra is missing. Sender ids are compared with it to pick which messages to mark
	 * read, which pushes matter and which side a row sits on.
	 */
	private long idUser;
	private ListView mListViewChat;
	private EditText mEditMessage;

	private final BroadcastReceiver mParseChat = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				// The "data" extra must be a JSON object with a numeric "sender_ID". A missing
				// extra or key throws and is only logged, so the list is not reloaded. Messages
				// from other senders are ignored.
				if (new JSONObject(intent.getStringExtra("data")).getLong("sender_ID") == idUser) {
					refreshMessages();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	private void refreshMessages() {
		if (!PushManager.libraryInitialized()) return;

		// Fetches the whole conversation every time and replaces the adapter, so no rows are
		// merged or kept between reloads; result is used without a null check.
		PushManager.getPushProvider().getChatMessagesAsync(ApplicationData.ID_USER(), idUser, new AsyncCallback<List<ChatMessage>>() {
			@Override
			public void done(List<ChatMessage> result) {
				for (ChatMessage m : result) {
					// Only unread messages from the other user are marked, and the user's own
					// messages are left alone. The list is still shown with the read flags as they
					// were fetched.
					if (!m.isRead() && m.getIdSender() == idUser) {
						PushManager.getPushProvider().setChatMessageAsReadAsync(m);
					}
				}
				mListViewChat.setAdapter(new ChatAdapter(result));
			}
		});
	}

	private void sendMessage() {
		final String text = mEditMessage.getText().toString().trim();
		// Blank text after trimming, or an uninitialized library, returns silently with no
		// feedback.
		if (text.isEmpty() || !PushManager.libraryInitialized()) return;

		final Utente u = ApplicationData.USER_FULL();
		// Falls back to the login name when the full user record is not loaded.
		final String senderName = u != null ? u.getFullName() : ApplicationData.USER();
		// sendChatMessageAsync calls done and error on its worker thread
		PushManager.getPushProvider().sendChatMessageAsync(senderName, idUser, text, new AsyncCallback<ChatMessage>() {
			@Override
			public void done(ChatMessage result) {
				runOnUiThread(new Runnable() {
					public void run() {
						// The field is cleared only on success, so after a failed send the text
						// stays for another try.
						mEditMessage.setText("");
						refreshMessages();
					}
				});
			}

			@Override
			public void error(Exception e) {
				// super.error runs on the worker first; the toast is then posted to the UI thread.
				super.error(e);
				runOnUiThread(new Runnable() {
					public void run() {
						Utility.showToast(ChatActivity.this, getString(R.string.chat_not_sent));
					}
				});
			}
		});
	}

	@Override
	protected void onPushMessageReceived(Context context, Intent intent) {
		super.onPushMessageReceived(context, intent);
		// Both the action and the sender must match. Pushes for other chats get only the base
		// handling. The notification for this message is removed because the chat is already open.
		if (ACTION_CHAT_MESSAGE_RECEIVED.equalsIgnoreCase(intent.getAction()) && intent.getLongExtra("idUser", 0) == idUser) {
			if (intent.hasExtra("notificationId")) {
				Utility.deleteNotification(intent.getIntExtra("notificationId", 0));
			}
			refreshMessages();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.com_raltalix_chat);
		idUser = getIntent().getLongExtra("idUser", 0);

		mListViewChat = (ListView) findViewById(R.id.lvChat);
		mEditMessage = (EditText) findViewById(R.id.etChatMessage);
		findViewById(R.id.btnChatSend).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendMessage();
			}
		});
		Utility.setAppFont((ViewGroup) findViewById(android.R.id.content).getRootView(), this);

		// Registered after the views are bound, since a broadcast ends in refreshMessages, which
		// uses mListViewChat.
		LocalBroadcastManager.getInstance(this).registerReceiver(mParseChat, new IntentFilter(ACTION_PARSE_CHAT));
		refreshMessages();
	}

	@Override
	public void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mParseChat);
		super.onDestroy();
	}

	/** A message per row: its text over its time, that user's on the left and this user's on the right. */
	private class ChatAdapter extends ArrayAdapter<ChatMessage> {

		ChatAdapter(List<ChatMessage> messages) {
			super(ChatActivity.this, android.R.layout.simple_list_item_2, android.R.id.text1, messages);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final View row = super.getView(position, convertView, parent);
			final ChatMessage m = getItem(position);
			// START for the other user's messages and END for the user's own, applied to both
			// lines of the row.
			final int gravity = m.getIdSender() == idUser ? Gravity.START : Gravity.END;
			final TextView text = (TextView) row.findViewById(android.R.id.text1);
			final TextView date = (TextView) row.findViewById(android.R.id.text2);
			text.setText(m.getText());
			text.setGravity(gravity);
			// A missing date shows as empty; otherwise the short date and time in the device's
			// default format.
			date.setText(m.getDate() == null ? "" : DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(m.getDate()));
			date.setGravity(gravity);
			Utility.setTextViewTypeface(text);
			Utility.setTextViewTypeface(date);
			return row;
		}
	}
}
