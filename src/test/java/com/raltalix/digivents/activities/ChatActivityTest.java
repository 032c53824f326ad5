/*
 * Drives ChatActivity in Robolectric as user 7 chatting with user 5. The tests check that a typed
 * message becomes the list's only row and empties the input, and that an incoming OneSignal push
 * from user 5 is listed and leaves nothing pending. They also check that a Parse push is
 * rebroadcast locally only while the process has foreground importance, and that a blank message
 * is neither listed nor refused. Every test starts from openChat, which sets the shared
 * ApplicationData state before the activity is built. The push provider answers on worker threads,
 * so results are awaited with waitFor, which keeps pumping the main looper.
 */
package com.raltalix.digivents.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.Process;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.garvezo.pushnotifications.PushManager;
import com.onesignal.OneSignal;
import com.raltalix.digivents.R;
import com.raltalix.digivents.dto.ApplicationData;
import com.raltalix.digivents.dto.Evento;
import com.raltalix.digivents.dto.Funzione;
import com.raltalix.digivents.receivers.ParsePushBroadcastReceiver;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/** The chat of user 7 (this device, logged in with an event) with user 5. */
@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {

	/**
	 * Rebuilt before every test; list is the chat's ListView, whose adapter stays null until the
	 * first load.
	 */
	private ChatActivity activity;
	private ListView list;

	@Before
	public void openChat() throws Exception {
		// ApplicationData is static and shared by every test, so the event, functions and user id
		// are reset here before the activity reads them during setup.
		ApplicationData.setEvento(new Evento());
		ApplicationData.setFunzioni(new ArrayList<Funzione>());
		ApplicationData.ID_USER(7L);
		// The channel named after user 7 is subscribed before the activity is built.
		PushManager.getPushProvider().subscribeChannel("chat_7");
		// The idUser extra, 5, is the other side of the chat; setup() runs create, start and
		// resume, so the screen is live when each test begins.
		activity = Robolectric.buildActivity(ChatActivity.class,
				new Intent(ApplicationData.APPLICATION, ChatActivity.class).putExtra("idUser", 5L)).setup().get();
		list = (ListView) activity.findViewById(R.id.lvChat);
	}

	/** Runs the main looper until the condition holds (the provider answers from worker threads). */
	private static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
		// At most 200 rounds of 10 ms, about 2 seconds; each round idles the main looper so
		// callbacks posted from worker threads get to run. The last check is returned, not
		// asserted, so a caller may either assert it or only use the wait.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return condition.getAsBoolean();
	}

	private String rowText(int position) {
		// Inflates a fresh row from the adapter and reads the standard text1 label, so no layout
		// pass of the list is needed.
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(android.R.id.text1)).getText().toString();
	}

	private void send(String text) {
		((EditText) activity.findViewById(R.id.etChatMessage)).setText(text);
		// The real button is clicked, so the activity's own handling of empty text applies.
		activity.findViewById(R.id.btnChatSend).performClick();
	}

	@Test
	public void sentMessageIsListed() throws Exception {
		send("Ciao Anna");
		// The adapter is null until the first load, hence the null check before counting.
		assertTrue(waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1));
		assertEquals("Ciao Anna", rowText(0));
		assertEquals("", ((EditText) activity.findViewById(R.id.etChatMessage)).getText().toString());
	}

	@Test
	public void incomingChatPushFromThatUserIsListedAndRead() throws Exception {
		// Data.sender_ID 5 matches the open chat, so this notification ends up in the list.
		OneSignal.notificationArrives(new JSONObject(
				"{\"headings\":{\"en\":\"Anna\"},\"contents\":{\"en\":\"Ci vediamo alle dieci\"},\"data\":{\"sender_ID\":5}}"));
		assertTrue(waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1));
		assertEquals("Ci vediamo alle dieci", rowText(0));
		// Being shown in the open chat marks the message read, so the pending count for the pair 7
		// and 5 falls to zero; BooleanSupplier cannot throw checked exceptions, so they are
		// rethrown as AssertionError.
		assertTrue(waitFor(() -> {
			try {
				return PushManager.getPushProvider().getChatMessagesPendingCount(7, 5) == 0;
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		}));
	}

	@Test
	public void parseChatPushGoesToTheChatOnlyWhileTheAppIsInFront() throws Exception {
		// Single-element arrays let the anonymous receivers increment counts that the test reads
		// afterwards.
		final int[] broadcasts = { 0 };
		LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts[0]++;
			}
		}, new IntentFilter(ChatActivity.ACTION_PARSE_CHAT));
		// The task list names this activity in both halves of the test; only the process
		// importance changes between them, so it alone decides where the push goes.
		final ShadowActivityManager am = shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE));
		final ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = activity.getComponentName();
		am.setTasks(Arrays.asList(task)); // the app's own task is listed, in front or not
		final ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(activity.getPackageName(), Process.myPid(), null);
		process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
		am.setProcesses(Arrays.asList(process));
		// The com.parse.Data JSON carries the alert and sender_ID 5 as a string.
		final Intent push = new Intent("com.parse.push.intent.RECEIVE").putExtra("com.parse.Data", "{\"alert\":\"Ci vediamo\",\"sender_ID\":\"5\"}");
		final int[] notifications = { 0 };
		// onPushReceive is overridden to count Parse's notification path instead of showing a
		// notification.
		final ParsePushBroadcastReceiver receiver = new ParsePushBroadcastReceiver() {
			@Override
			protected void onPushReceive(Context context, Intent intent) {
				notifications[0]++; // Parse's own notification
			}
		};

		// In front, the push becomes one ACTION_PARSE_CHAT broadcast and no notification.
		receiver.onReceive(activity, push);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, broadcasts[0]);
		assertEquals(0, notifications[0]);

		process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED; // the app went to the background
		// In the background the same push gives one notification and no new broadcast, moving the
		// counts from 1 and 0 to 1 and 1.
		receiver.onReceive(activity, push);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, broadcasts[0]);
		assertEquals(1, notifications[0]);
	}

	@Test
	public void emptyMessageIsNotSent() throws Exception {
		// Spaces only, so the text counts as empty.
		send("   ");
		// A send would end in the list or, refused by the provider, in the "not sent" toast.
		waitFor(() -> ShadowToast.getLatestToast() != null);
		// The wait above ran its full 2 seconds without a toast, and the provider holds no
		// messages for the pair either.
		assertNull(ShadowToast.getLatestToast());
		assertTrue(PushManager.getPushProvider().getChatMessages(7, 5).isEmpty());
	}
}
