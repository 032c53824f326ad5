/*
 * Tests the agenda, my agenda, session rating and statistics screens of user 9001 at event 501.
 * Each test starts from loadEvent and reads the server's live data to see what the app sent. A
 * ContentProvider registered under the calendar authority records events added to the device
 * calendar, so adding or removing a session can be checked both there and in the server's MyAgenda
 * list. Ratings and statistics are checked through the server's Valutazioni and Statistiche
 * arrays, and StatsManager's private queue is read by reflection.
 */
package com.raltalix.digivents.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.CalendarContract;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.raltalix.digivents.R;
import com.raltalix.digivents.StandInTest;
import com.raltalix.digivents.Utility;
import com.raltalix.digivents.components.RatingView;
import com.raltalix.digivents.components.StatsManager;
import com.raltalix.digivents.dto.ApplicationData;
import com.raltalix.digivents.synchro.IoUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** Agenda, my agenda, rating and statistics jobs of mario.rossi (9001) at event 501. */
@RunWith(RobolectricTestRunner.class)
public class AgendaJobsTest extends StandInTest {

	/** The device calendar: one visible calendar and the events put in it (id -> start). */
	public static class DeviceCalendar extends ContentProvider {
		/**
		 * A TreeMap keeps event ids sorted; each value is the event's DTSTART in milliseconds.
		 */
		final Map<Long, Long> events = new TreeMap<>();

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			final MatrixCursor c = new MatrixCursor(new String[] { "_id" });
			// Any URI under /calendars returns one calendar with id 1; every other URI lists the
			// stored events.
			for (Map.Entry<Long, Long> e : uri.getPath().startsWith("/calendars") ? Map.of(1L, 0L).entrySet() : events.entrySet()) {
				// With selection args, an event matches only when its start, written as a decimal
				// string, equals args[0] (start 1000 matches "1000"); with no args, every event
				// matches.
				if (args == null || e.getValue().toString().equals(args[0])) {
					c.addRow(new Object[] { e.getKey() });
				}
			}
			return c;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// The new id is the size plus one: the first insert gets id 1 and the second gets id
			// 2.
			events.put(events.size() + 1L, values.getAsLong(CalendarContract.Events.DTSTART));
			return ContentUris.withAppendedId(uri, events.size());
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			// Returns the number of rows removed: 1 if the id was stored, 0 otherwise.
			return events.remove(ContentUris.parseId(uri)) == null ? 0 : 1;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			// Updates change nothing and report zero rows.
			return 0;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}
	}

	private List<String> myAgendaOnServer() {
		final List<String> res = new ArrayList<>();
		for (JsonElement e : expo().getAsJsonArray("MyAgenda")) {
			// Each entry as "user:object", for example "9001:302", the form the assertions look
			// for.
			res.add(e.getAsJsonObject().get("IdUtente").getAsString() + ":" + e.getAsJsonObject().get("IdObject").getAsString());
		}
		return res;
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void agendaShowsDaysAddsAndRemovesASessionAndOpensIt() throws Exception {
		// Registered before the event loads, so the app's calendar queries and inserts reach this
		// provider.
		final DeviceCalendar calendar = Robolectric.setupContentProvider(DeviceCalendar.class, CalendarContract.AUTHORITY);
		shadowOf(ApplicationData.APPLICATION).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
		loadEvent("mario.rossi", "mario123");
		final AgendaActivity a = Robolectric.buildActivity(AgendaActivity.class, new Intent(ApplicationData.APPLICATION, AgendaActivity.class)
				.putExtra("IdTipoOggetto", 104L).putExtra("titolo", "Programma")).setup().get();
		final ListView list = (ListView) a.findViewById(R.id.lvAgenda);

		// The agenda opens on the first day, where back is hidden; next is hidden on the second
		// and last day.
		assertEquals("Tuesday 14 May 2030", text(a.getWindow().getDecorView(), R.id.tvDataAgenda));
		assertEquals(View.GONE, a.findViewById(R.id.btnBackAgenda).getVisibility());
		a.findViewById(R.id.btnNextAgenda).performClick();
		assertEquals("Wednesday 15 May 2030", text(a.getWindow().getDecorView(), R.id.tvDataAgenda));
		assertEquals("Workshop pratico", text(list.getAdapter().getView(0, null, list), R.id.tvTitoloAgenda));
		assertEquals(View.GONE, a.findViewById(R.id.btnNextAgenda).getVisibility());
		a.findViewById(R.id.btnBackAgenda).performClick();
		// Back on the first day, which has two sessions.
		assertEquals(2, list.getAdapter().getCount());

		// 301 is in my agenda on the server, 302 is not
		final TextView saved = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.ivEventoCalendario);
		final TextView icon = (TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.ivEventoCalendario);
		final String plus = a.getString(R.string.fa_calendar_plus_o), minus = a.getString(R.string.fa_calendar_minus_o);
		// The icons' tags are set only once the server's answer arrives off the main thread, so
		// both are waited for before their text is read.
		assertTrue(waitFor(() -> icon.getTag() != null && saved.getTag() != null));
		assertEquals(minus, saved.getText().toString());
		assertEquals(plus, icon.getText().toString());

		icon.performClick();
		// The positive answer also writes the session to the device calendar, which is counted
		// just after.
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals("Tavola rotonda added to calendar.", ShadowToast.getTextOfLatestToast());
		assertEquals(1, calendar.events.size());
		// The server's list changes only after the app's request completes, hence the wait.
		assertTrue(waitFor(() -> myAgendaOnServer().contains("9001:302")));
		assertEquals(minus, icon.getText().toString());

		// Removing asks nothing: the toast shows at once and the calendar entry is deleted.
		icon.performClick();
		assertEquals("Tavola rotonda deleted from calendar.", ShadowToast.getTextOfLatestToast());
		assertTrue(calendar.events.isEmpty());
		assertTrue(waitFor(() -> !myAgendaOnServer().contains("9001:302")));
		assertEquals(plus, icon.getText().toString());

		// Tapping the first row opens its session in MessaggioActivity, with the title as subject
		// and the room as body.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		final Intent opened = shadowOf(a).getNextStartedActivity();
		assertEquals(MessaggioActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals("Apertura lavori", opened.getStringExtra("subject"));
		assertEquals("Sala A", opened.getStringExtra("body"));
	}

	@Test
	public void myAgendaShowsTheSavedSessionsOfTheServerByDay() throws Exception {
		final JsonArray mine = expo().getAsJsonArray("MyAgenda");
		// Copies of the existing saved entry are added for 303 and 302, so all three sessions are
		// in my agenda.
		for (long id : new long[] { 303, 302 }) {
			final JsonObject m = mine.get(0).getAsJsonObject().deepCopy();
			m.addProperty("IdObject", id);
			mine.add(m);
		}
		loadEvent("mario.rossi", "mario123");
		final MyAgendaActivity a = Robolectric.buildActivity(MyAgendaActivity.class, new Intent(ApplicationData.APPLICATION, MyAgendaActivity.class)
				.putExtra("titolo", "La mia agenda")).setup().get();
		final ListView list = (ListView) a.findViewById(R.id.lvAgenda);
		assertTrue(waitFor(() -> list.getAdapter() != null));

		assertEquals(2, list.getAdapter().getCount());
		// Two day rows: the first holds 301 and 302 in time order, the second holds 303.
		final String[][] expected = { { "14 may 2030", "Apertura lavori", "Tavola rotonda" }, { "15 may 2030", "Workshop pratico" } };
		for (int day = 0; day < 2; day++) {
			final View row = list.getAdapter().getView(day, null, list);
			assertEquals(expected[day][0], text(row, R.id.tvMyAgendaRowData));
			final ViewGroup sessions = (ViewGroup) row.findViewById(R.id.llMyAgendaRowSessions);
			// The session count per day is the number of expected entries minus the date.
			assertEquals(expected[day].length - 1, sessions.getChildCount());
			for (int s = 1; s < expected[day].length; s++) {
				assertEquals(expected[day][s], text(sessions.getChildAt(s - 1), R.id.tvNomeSessione));
			}
		}
	}

	@Test
	public void myAgendaShowsTheSessionsAddedAndRemovedInTheAgenda() throws Exception {
		Robolectric.setupContentProvider(DeviceCalendar.class, CalendarContract.AUTHORITY);
		shadowOf(ApplicationData.APPLICATION).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
		// on the server, besides 301: 302 with its end taken away (303 has none in the data)
		expo().getAsJsonArray("Agenda").get(1).getAsJsonObject().remove("DataOraFine");
		final JsonObject saved = expo().getAsJsonArray("MyAgenda").get(0).getAsJsonObject().deepCopy();
		saved.addProperty("IdObject", 302);
		expo().getAsJsonArray("MyAgenda").add(saved);
		loadEvent("mario.rossi", "mario123");
		final AgendaActivity a = open(AgendaActivity.class, new Intent(ApplicationData.APPLICATION, AgendaActivity.class).putExtra("IdTipoOggetto", 104L));
		final ListView list = (ListView) a.findViewById(R.id.lvAgenda);
		a.findViewById(R.id.btnNextAgenda).performClick();
		tapCalendarIcon(list, 0); // 303 added
		// Declining keeps the session off the device calendar, but it still goes into my agenda,
		// as the final list shows.
		answer(DialogInterface.BUTTON_NEGATIVE); // not to the device calendar
		a.findViewById(R.id.btnBackAgenda).performClick();
		// Back on the first day, row 0 is 301, already saved, so this tap removes it.
		tapCalendarIcon(list, 0); // 301, saved on the server, removed

		final ListView mine = (ListView) open(MyAgendaActivity.class, null).findViewById(R.id.lvAgenda);
		assertTrue(waitFor(() -> mine.getAdapter() != null));
		final List<String> sessions = new ArrayList<>();
		for (int day = 0; day < mine.getAdapter().getCount(); day++) {
			final ViewGroup row = (ViewGroup) mine.getAdapter().getView(day, null, mine).findViewById(R.id.llMyAgendaRowSessions);
			for (int s = 0; s < row.getChildCount(); s++) {
				final View end = row.getChildAt(s).findViewById(R.id.tvSessioneValidoAl);
				sessions.add(text(row.getChildAt(s), R.id.tvNomeSessione) + " " + text(row.getChildAt(s), R.id.tvSessioneValidoDal)
						+ (end.getVisibility() == View.VISIBLE ? text(end, R.id.tvSessioneValidoAl) : ""));
			}
		}
		// 301 has been removed; 302 from the server and 303 just added remain, each with only a
		// start time because neither has an end.
		assertEquals(List.of("Tavola rotonda 11:00 AM", "Workshop pratico 10:00 AM"), sessions);
	}

	/** Taps the calendar icon of the agenda's row once the server has said whether it is in my agenda. */
	private static void tapCalendarIcon(ListView list, int row) throws Exception {
		final View icon = list.getAdapter().getView(row, null, list).findViewById(R.id.ivEventoCalendario);
		assertTrue(waitFor(() -> icon.getTag() != null));
		icon.performClick();
	}

	private static RatingView ratingOf(MessaggioActivity a) {
		final ViewGroup ll = (ViewGroup) a.findViewById(R.id.llMessaggio);
		// The rating view is the last child of the message layout.
		return (RatingView) ll.getChildAt(ll.getChildCount() - 1);
	}

	private static TextView star(RatingView rv, int i) {
		// Child 1 of the RatingView holds the stars, one TextView each, at indexes 0 to 4.
		return (TextView) ((LinearLayout) rv.getChildAt(1)).getChildAt(i);
	}

	private static MessaggioActivity session(long id) {
		return Robolectric.buildActivity(MessaggioActivity.class, new Intent(ApplicationData.APPLICATION, MessaggioActivity.class)
				.putExtra("subject", "Sessione").putExtra("body", "Sala A").putExtra("idAppuntamento", id)).setup().get();
	}

	/** A plain tap (down, up) on star i, answered ok or cancel. */
	private static void tap(RatingView rv, int i, int button) {
		final long t = SystemClock.uptimeMillis();
		// Down and up at the same point 50 ms apart, well under the long-press timeout, so the
		// pair reads as a tap.
		star(rv, i).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		star(rv, i).dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
		answer(button);
	}

	@Test
	public void ratingIsConfirmedKeptAndSentAndACancelledOneLeavesNoRate() throws Exception {
		loadEvent("mario.rossi", "mario123");
		final MessaggioActivity a = session(301);
		// Star index 2 is the third star, so the confirmed rate is 3.
		tap(ratingOf(a), 2, DialogInterface.BUTTON_POSITIVE);
		// The rating of 302 is cancelled and must leave no rate behind.
		tap(ratingOf(session(302)), 4, DialogInterface.BUTTON_NEGATIVE);
		// The send is triggered explicitly here; only the confirmed rate of 301 reaches
		// Valutazioni.
		StatsManager.getInstance().send(a);
		final JsonArray rates = server.data().getAsJsonArray("Valutazioni");
		assertTrue(waitFor(() -> rates.size() == 1));
		assertEquals(301, rates.get(0).getAsJsonObject().get("IdCurrent").getAsLong());
		assertEquals(3, rates.get(0).getAsJsonObject().get("Rating").getAsInt());
		assertEquals(StatsManager.StatsType.AGENDA.ordinal(), rates.get(0).getAsJsonObject().get("IdCurrentType").getAsInt());

		// next time the stars show the kept rate; the cancelled one shows none
		final String full = a.getString(R.string.fa_star), empty = a.getString(R.string.fa_star_o);
		final RatingView again = ratingOf(session(301));
		for (int i = 0; i < 5; i++) {
			// For rate 3, stars 0 to 2 are full and the rest empty; every star of 302 stays empty.
			assertEquals(i < 3 ? full : empty, star(again, i).getText().toString());
			assertEquals(empty, star(ratingOf(session(302)), i).getText().toString());
		}
	}

	@Test
	public void statisticsAreSentWhenOnlineAndStayQueuedWhenTheServerFails() throws Exception {
		loadEvent("mario.rossi", "mario123");
		final Intent agenda = new Intent(ApplicationData.APPLICATION, AgendaActivity.class).putExtra("IdTipoOggetto", 104L);
		final AgendaActivity host = Robolectric.buildActivity(AgendaActivity.class, agenda).setup().get();
		// Replaces the login cookie, so the first send of the queue fails.
		Utility.saveUserPreference(host, "AUTH_COOKIE", "SESSION=expired");
		// a tap on the "Programma" function: queued, and the next screen's start sends the queue
		final Intent next = tapFunction(host, 202);
		Robolectric.buildActivity(AgendaActivity.class, next).setup();
		final JsonArray stats = server.data().getAsJsonArray("Statistiche");
		assertTrue(waitFor(() -> queued() == 1)); // refused by the server, queued again
		assertEquals(0, stats.size());

		// Logging in again replaces the cookie, and the second start's send is accepted.
		IoUtils.login(ApplicationData.APPLICATION);
		Robolectric.buildActivity(AgendaActivity.class, next).setup();
		assertTrue(waitFor(() -> stats.size() == 1));
		assertEquals(StatsManager.StatsType.FUNZIONE.ordinal(), stats.get(0).getAsJsonObject().get("IdCurrentType").getAsInt());
		assertEquals(9001, stats.get(0).getAsJsonObject().get("IdUser").getAsLong());
		// The queue is empty once its item has been sent.
		assertEquals(0, queued());
	}

	@SuppressWarnings("unchecked")
	private static int queued() {
		try {
			// mList is private, so it is read by reflection; a missing field fails the test with
			// an AssertionError.
			final java.lang.reflect.Field f = StatsManager.class.getDeclaredField("mList");
			f.setAccessible(true);
			return ((List<Object>) f.get(StatsManager.getInstance())).size();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}
}
