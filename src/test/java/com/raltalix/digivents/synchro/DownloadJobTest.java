/*
 * Exercises ContentDownloader directly: downloadAll filling ApplicationData and following the
 * server's cache dates, single-thread and parallel downloads, event parameters copied into
 * ConfigConstants, authenticateUser, and readEvento by code. Data is set up by editing the server
 * JSON from expo() before a download. marioLoggedIn prepares the static state a download needs,
 * the event id plus groups and user id from authentication, without a full loadEvent.
 */
package com.raltalix.digivents.synchro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.raltalix.digivents.ConfigConstants;
import com.raltalix.digivents.StandInTest;
import com.raltalix.digivents.dto.ApplicationData;
import com.raltalix.digivents.dto.Appuntamento;
import com.raltalix.digivents.dto.FsEntry;
import com.raltalix.digivents.dto.TipoOggetto;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The download, login and event-code jobs of ContentDownloader against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class DownloadJobTest extends StandInTest {

	/**
	 * Sets Nome.value on every object with that Id in the server data; there Nome is an object,
	 * not a plain string.
	 */
	private void renameObject(long id, String name) {
		for (JsonElement e : expo().getAsJsonArray("Oggetti")) {
			if (e.getAsJsonObject().get("Id").getAsLong() == id) {
				e.getAsJsonObject().getAsJsonObject("Nome").addProperty("value", name);
			}
		}
	}

	@Test
	public void downloadAllFillsTheEventAndRereadsOnlyChangedSections() throws Exception {
		loadEvent(null, null);

		assertEquals("Expo Demo", ApplicationData.getEvento().getDenominazione());
		assertEquals("IT,EN", ApplicationData.getEvento().getLanguages());
		// Thirty parameters are read for the event.
		assertEquals(30, ApplicationData.getParametriEvento().size());
		assertEquals(500, ConfigConstants.TORCH_FREQUENCY);
		// The flash address is built from BASE_URL and the event id.
		assertEquals(ApplicationData.BASE_URL + "flash.ashx?IdEvento=501", ConfigConstants.WEBSERVICE_FLASH);
		assertTrue(ConfigConstants.NETWORKING);
		assertTrue(ConfigConstants.CREDITS);

		final TipoOggetto sale = ApplicationData.findTipoOggetto(102);
		assertEquals("Oggetto", sale.getTipoBaseTipoOggetto());
		assertEquals(2, sale.getOggetti().size()); // the hidden room is left out
		assertNull(ApplicationData.findOggetto(1171)); // only for group 12
		// A function's object types keep their base type, Agenda here.
		assertEquals("Agenda", ApplicationData.findFunzione(202).getTipiOggetto().get(0).getTipoBaseTipoOggetto());
		assertEquals(15, ApplicationData.findFunzioniHome().size()); // not the staff one, nor the one without icon

		final Appuntamento apertura = ApplicationData.findAppuntamentoInAgenda(301);
		assertEquals("Apertura lavori", apertura.getTitolo());
		assertEquals(3, ApplicationData.findAgenda(104).size()); // the staff meeting is for group 12

		// Parent id 0 gives the three root entries; lookup by path gives an entry whose children
		// are listed.
		final List<FsEntry> roots = ApplicationData.findFsEntry(0);
		assertEquals(3, roots.size());
		assertEquals(2, ApplicationData.findFsEntry("/501/IT/Documenti").get(0).getEntries().size());

		assertEquals(2, ApplicationData.getSessioniCheckin().size());
		assertTrue(ApplicationData.BEACON());
		// The beacon BeaconMessageJobTest later sees is configured, and the BEACON flag is on.
		assertNotNull(ApplicationData.findBeacon("f7826da6-4fa2-4e98-8024-bc5b71e0893e", 100, 2));

		// Same cache dates: the local copies are read, a change without a new date is not seen.
		renameObject(1022, "Sala Blu");
		ContentDownloader.downloadAll(false, false);
		// The old name stays because no cache date changed, so the local copy was read.
		assertEquals("Sala B", ApplicationData.findOggetto(1022).get("Nome"));

		// The next start of the app, with a new date on the server: the first check sees it.
		newRun();
		// Only the Contenuti date moves, and that is enough for the objects to be read again.
		expo().getAsJsonObject("Cache").addProperty("Contenuti", "2030-04-02T08:00:00");
		ContentDownloader.downloadAll(false, false);
		assertEquals("Sala Blu", ApplicationData.findOggetto(1022).get("Nome"));
	}

	/** A new process with event 501 and mario logged in, as loadEvent has it before its download. */
	private static void marioLoggedIn() throws Exception {
		// Objects, agendas and the beacon flag are cleared, so nothing from an earlier download is
		// reused.
		ApplicationData.setOggetti(null);
		ApplicationData.setAgende(null);
		ApplicationData.BEACON(false);
		ApplicationData.ID_EVENTO(501);
		final ContentDownloader.AuthRes ar = (ContentDownloader.AuthRes) ContentDownloader.authenticateUser("mario.rossi", "mario123", "");
		ApplicationData.GROUPS(ar.getGroups(), false);
		// Groups and user id are taken from a real authentication, as a logged-in download needs
		// them.
		ApplicationData.ID_USER(ar.getIdUser());
	}

	@Test
	public void singleThreadDownloadLinksTheNewObjectsAndReadsMyAgenda() throws Exception {
		marioLoggedIn();
		ContentDownloader.downloadAll(true, true);
		// The downloaded objects are linked to the types of function 215.
		assertEquals(2, ApplicationData.findFunzione(215).getTipiOggetto().get(0).getOggetti().size());
		// Appointment 303 is linked to its room object, read back by name.
		assertEquals("Sala B", ApplicationData.findAppuntamentoInAgenda(303).getOggetti().get(0).get("Nome"));
		// My agenda holds the appointment whose object id is 301.
		assertEquals(301, ApplicationData.getMyAgendaView().get(0).getIdObject());
	}

	@Test
	public void parallelDownloadKeepsMyAgendaAndCheckInsOfSessionsReadInOtherThreads() throws Exception {
		// A copy of the first movement, given the user's id 9001 as IdEvtUser, makes a check-in
		// that belongs to this user.
		final JsonObject move = expo().getAsJsonArray("Movimenti").get(0).getAsJsonObject().deepCopy();
		move.addProperty("IdEvtUser", 9001);
		expo().getAsJsonArray("Movimenti").add(move);
		for (int i = 1; i <= 3000; i++) { // a long agenda, read while my agenda is read
			final JsonObject session = expo().getAsJsonArray("Agenda").get(2).getAsJsonObject().deepCopy();
			// Ids 10001 to 13000 keep the three thousand copies distinct.
			session.addProperty("Id", 10000 + i);
			expo().getAsJsonArray("Agenda").add(session);
		}
		marioLoggedIn();
		ContentDownloader.downloadAll(false, true);
		// Exactly one entry in my agenda and the check-in for 401 survive, although both were read
		// while the long agenda downloaded alongside them.
		assertEquals(1, ApplicationData.getMyAgendaView().size());
		assertTrue(ApplicationData.isBeaconLogged(401));
	}

	@Test
	public void eventParametersSetTheGroupIdAndTheStoreFlag() throws Exception {
		expo().getAsJsonObject("Parametri").addProperty("GRUPPO_0_ID", "13");
		expo().getAsJsonObject("Parametri").addProperty("APPSTORE_ANDROID", "true");
		loadEvent(null, null);
		// Parameters arrive as strings and are parsed: "13" into the int GRUPPO_0_ID, "true" for
		// APPSTORE_ANDROID into PLAY_STORE.
		assertEquals(13, ConfigConstants.GRUPPO_0_ID);
		assertTrue(ConfigConstants.PLAY_STORE);
	}

	@Test
	public void authenticateUserGivesGroupsAndIdOnlyForTheRightPassword() throws Exception {
		ApplicationData.ID_EVENTO(501);
		final Object res = ContentDownloader.authenticateUser("mario.rossi", "mario123", "");
		assertTrue(res instanceof ContentDownloader.AuthRes);
		// Groups come back as a comma-separated list, together with the numeric user id.
		assertEquals("11,12", ((ContentDownloader.AuthRes) res).getGroups());
		assertEquals(9001, ((ContentDownloader.AuthRes) res).getIdUser());

		// A wrong password gives null, not an error object.
		assertNull(ContentDownloader.authenticateUser("mario.rossi", "wrong", ""));
	}

	@Test
	public void readEventoByCodeFindsTheEventOrNone() throws Exception {
		assertEquals(501, ContentDownloader.readEvento("EXPO24").getId());
		// An unknown code gives null rather than throwing.
		assertNull(ContentDownloader.readEvento("NOPE99"));
	}
}
