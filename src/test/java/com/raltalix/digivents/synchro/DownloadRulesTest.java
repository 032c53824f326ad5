/*
 * Checks two reading rules of ContentDownloader through the StandInTest harness: which language's
 * tree becomes the repository roots, and what a download does when a cached server reply on disk
 * has been cut short. Each test loads the event with loadEvent before asserting on
 * ApplicationData's lookups. The second test first changes a name in the document that expo()
 * returns, so only a fresh read from the server can produce the asserted value.
 */
package com.raltalix.digivents.synchro;

import static org.junit.Assert.assertEquals;

import com.google.gson.JsonElement;
import com.raltalix.digivents.StandInTest;
import com.raltalix.digivents.dto.ApplicationData;
import com.raltalix.digivents.dto.FsEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/** Rules of ContentDownloader's reads: the repository's language, the unreadable local copy. */
@RunWith(RobolectricTestRunner.class)
public class DownloadRulesTest extends StandInTest {

	@Test
	public void repositoryOfALanguageTheEventLacksIsTheFirstLanguagesTree() throws Exception {
		// DE is set before loading so the event has no tree for that language; the assertions
		// expect the three roots of the first language's tree, with Documenti first.
		ApplicationData.LINGUA = "DE";
		loadEvent(null, null);
		final List<FsEntry> roots = ApplicationData.findFsEntry(0);
		assertEquals(3, roots.size());
		assertEquals("Documenti", roots.get(0).getDescrizione());
	}

	@Test
	public void unreadableLocalCopyIsReadAgainFromTheServer() throws Exception {
		loadEvent(null, null);
		// Object 1022 is renamed only in the expo() document, so the stored copy still holds the
		// old name, and Sala Blu can only come from a new read.
		for (JsonElement e : expo().getAsJsonArray("Oggetti")) {
			if (e.getAsJsonObject().get("Id").getAsLong() == 1022) {
				e.getAsJsonObject().getAsJsonObject("Nome").addProperty("value", "Sala Blu");
			}
		}
		// Every file under FILES_DIR/http that starts with an XML declaration is cut to half its
		// length, so it is no longer well-formed; other files are left intact.
		for (File f : new File(ApplicationData.FILES_DIR, "http").listFiles()) {
			final String xml = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
			if (xml.startsWith("<?xml")) Files.write(f.toPath(), xml.substring(0, xml.length() / 2).getBytes(StandardCharsets.UTF_8));
		}
		ContentDownloader.downloadAll(false, false); // same cache dates: the local copies are used
		// Sala Blu and the three agenda entries of 104 show that each damaged copy was replaced by
		// the server's reply rather than skipped.
		assertEquals("Sala Blu", ApplicationData.findOggetto(1022).get("Nome"));
		assertEquals(3, ApplicationData.findAgenda(104).size());
	}
}
