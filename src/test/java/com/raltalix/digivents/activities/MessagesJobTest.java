/*
 * Robolectric tests of how push messages reach the app's screens. Messages are made to arrive
 * through OneSignal's arrival entry point. They are counted on the side menu's badge, listed in
 * MessaggiActivity, shown in MessaggioActivity, and opened by a tap on the tray notification. Each
 * test starts from an event with no functions and keeps the provider that PushManager gives, so it
 * can read message state. The provider answers from worker threads, so the checks go through
 * waitFor, which runs the main looper between tries.
 */
package com.raltalix.digivents.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.garvezo.pushnotifications.PushManager;
import com.garvezo.pushnotifications.providers.PushProvider;
import com.onesignal.OneSignal;
import com.raltalix.digivents.R;
import com.raltalix.digivents.dto.ApplicationData;
import com.raltalix.digivents.dto.Evento;
import com.raltalix.digivents.dto.Funzione;
import com.raltalix.digivents.uiadapters.navigation.MessagesButtonData;
import com.readystatesoftware.viewbadger.BadgeView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.concurrent.Callable;

/** Push messages through the app's screens: the messages list, the message, the tray taps. */
@RunWith(RobolectricTestRunner.class)
public class MessagesJobTest {

	private PushProvider provider;

	@Before
	public void openEvent() throws Exception {
		// A device has one Application a process, a test run one a test: local broadcasts go to this test's.
		final Field lbm = LocalBroadcastManager.class.getDeclaredField("mInstance");
		lbm.setAccessible(true);
		// Setting the static instance to null makes the next getInstance build one for this test's
		// Application, so receivers left from an earlier test get nothing.
		lbm.set(null, null);
		final Evento e = new Evento();
		e.setFontColor("#333333");
		ApplicationData.setEvento(e);
		ApplicationData.setFunzioni(new ArrayList<Funzione>());
		// The same provider is read back for message state and is restored after the check that
		// runs without a provider.
		provider = PushManager.getPushProvider();
	}

	/** Runs the main looper until the condition holds (the provider answers from worker threads). */
	private static boolean waitFor(Callable<Boolean> condition) throws Exception {
		// Up to 200 tries 10 ms apart, about two seconds in all. The final call gives the result,
		// so a condition met on the last idle still passes.
		for (int i = 0; i < 200 && !condition.call(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return condition.call();
	}

	private static void arrives(String title, String body, String data) throws Exception {
		// data carries message_ID for a message or sender_ID for a chat, and this picks the screen
		// that a tap opens.
		OneSignal.notificationArrives(new JSONObject().put("headings", new JSONObject().put("en", title))
				.put("contents", new JSONObject().put("en", body)).put("data", new JSONObject(data)));
	}

	/** Taps the notification in the tray and gives the screen it starts. */
	private static Intent tap() throws Exception {
		final NotificationManager nm = ApplicationData.APPLICATION.getSystemService(NotificationManager.class);
		// The first notification in the tray is the one tapped.
		shadowOf(nm).getAllNotifications().get(0).contentIntent.send();
		final Intent[] started = new Intent[1];
		// The first started activity found is kept in the one-element array. Later calls of the
		// condition then stop at it and do not consume another start.
		assertTrue(waitFor(() -> started[0] != null || (started[0] = shadowOf(ApplicationData.APPLICATION).getNextStartedActivity()) != null));
		return started[0];
	}

	/** The count on the badge of the button that opens the side menu ("" without one). */
	private static String menuBadge(Activity a) {
		// The badge is taken as the second child of the menu button's parent. Without a visible
		// BadgeView there, the count reads as empty.
		final View v = ((ViewGroup) a.findViewById(R.id.menu_button).getParent()).getChildAt(1);
		return v instanceof BadgeView && v.getVisibility() == View.VISIBLE ? ((BadgeView) v).getText().toString() : "";
	}

	@Test
	public void arrivedMessageIsCountedListedAndReadOpened() throws Exception {
		final MessaggiActivity screen = Robolectric.buildActivity(MessaggiActivity.class).setup().get();
		arrives("Benvenuti", "La sala A apre alle <b>dieci</b>", "{\"message_ID\":12}");
		final ListView list = (ListView) screen.findViewById(R.id.lvMessaggi);
		assertTrue(waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1));
		assertTrue(waitFor(() -> "1".equals(menuBadge(screen))));
		final ViewGroup menu = (ViewGroup) screen.findViewById(R.id.left_drawer_menu_options);
		assertTrue(waitFor(() -> {
			for (int i = 0; i < menu.getChildCount(); i++) {
				final View item = menu.getChildAt(i);
				if (item.getTag() instanceof MessagesButtonData) {
					return item.findViewById(R.id.left_drawer_badge_item).getVisibility() == View.VISIBLE;
				}
			}
			return false;
		}));

		final View row = list.getAdapter().getView(0, null, list);
		final TextView subject = (TextView) row.findViewById(R.id.tvTitolo);
		assertEquals("Benvenuti", subject.getText().toString());
		// An unread message's subject shows in bold.
		assertEquals(Typeface.BOLD, subject.getTypeface().getStyle());
		// The time is formatted from the provider's own creation time for message 12, so the check
		// does not depend on when the test runs.
		assertEquals("Inviato il: " + new SimpleDateFormat("HH:mm").format(provider.getPushMessage(12).getCreatedAt()),
				((TextView) row.findViewById(R.id.tvTesto)).getText().toString());

		// Clicking the row starts MessaggioActivity. Opening it must mark message 12 read and
		// leave no message pending.
		list.performItemClick(row, 0, 0);
		final Intent open = shadowOf(screen).getNextStartedActivity();
		assertEquals(MessaggioActivity.class.getName(), open.getComponent().getClassName());
		final MessaggioActivity message = Robolectric.buildActivity(MessaggioActivity.class, open).setup().get();
		assertEquals("Benvenuti", ((TextView) message.findViewById(R.id.tvSubject)).getText().toString());
		assertTrue(shadowOf((WebView) message.findViewById(R.id.tvBody)).getLastLoadDataWithBaseURL().data
				.contains("La sala A apre alle <b>dieci</b>"));
		assertTrue(waitFor(() -> provider.getPushMessage(12).isRead() && provider.getAbsoluteMessagesPendingCount() == 0));
	}

	@Test
	public void tapOpensItsScreenInBackgroundAndReachesDeaActivityInFront() throws Exception {
		arrives("Benvenuti", "Sala A", "{\"message_ID\":12}");
		Intent opened = tap();
		assertEquals(MessaggioActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals("Benvenuti", opened.getStringExtra("subject"));
		arrives("Anna", "Ciao", "{\"sender_ID\":5}");
		opened = tap();
		assertEquals(ChatActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals(5L, opened.getLongExtra("idUser", 0));

		// In front: a DeaActivity screen gets the arrivals (badge) and the taps (it opens the screen).
		final MessaggioActivity front = Robolectric.buildActivity(MessaggioActivity.class).setup().get();
		assertTrue(waitFor(() -> "1".equals(menuBadge(front))));
		arrives("Anna", "Sei in sala?", "{\"sender_ID\":5}");
		// Each arrival while this screen is in front raises the badge by one: 1, then 2, then 3.
		assertTrue(waitFor(() -> "2".equals(menuBadge(front))));
		opened = tap();
		assertEquals(ChatActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals(5L, opened.getLongExtra("idUser", 0));
		arrives("Cena", "Alle venti", "{\"message_ID\":13}");
		assertTrue(waitFor(() -> "3".equals(menuBadge(front))));
		// A message_ID payload opens MessaggioActivity with the subject; a sender_ID payload opens
		// ChatActivity with the sender as idUser.
		opened = tap();
		assertEquals(MessaggioActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals("Cena", opened.getStringExtra("subject"));
	}

	@Test
	public void oneTapWithTwoScreensOpenOpensOneScreen() throws Exception {
		// Two screens exist: one stopped behind and one in front.
		Robolectric.buildActivity(MessaggiActivity.class).setup().pause().stop(); // behind
		Robolectric.buildActivity(MessaggioActivity.class).setup(); // in front
		arrives("Cena", "Alle venti", "{\"message_ID\":13}");
		assertEquals("Cena", tap().getStringExtra("subject"));
		// After the start that tap() consumed, no second start is recorded, so only one screen
		// handled the tap.
		assertNull(shadowOf(ApplicationData.APPLICATION).getNextStartedActivity());
	}

	@Test
	public void waitDialogClosesWithTheScreenAndWithoutThePushLibrary() throws Exception {
		// Destroyed right after create, before any message arrives; the wait dialog it showed must
		// already be closed.
		Robolectric.buildActivity(MessaggiActivity.class).create().destroy(); // before the messages arrive
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		// With no push provider the messages screen must still close its wait dialog. The finally
		// block puts the provider back so later tests have it.
		PushManager.setPushProvider(ApplicationData.APPLICATION, null);
		try {
			Robolectric.buildActivity(MessaggiActivity.class).setup();
			assertFalse(ShadowDialog.getLatestDialog().isShowing());
		} finally {
			PushManager.setPushProvider(ApplicationData.APPLICATION, provider);
		}
	}
}
