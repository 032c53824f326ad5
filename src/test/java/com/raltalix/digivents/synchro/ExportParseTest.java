/*
 * Feeds small Export.ashx-style XML, a Rows root holding Row elements of Field children, to the
 * two SAX handlers and checks what each one builds. ObjectContentHandler fills one instance of the
 * given class per Row, converting each Field by its dataType into the matching property.
 * MapContentHandler builds one map per Row whose keys keep the Field order and carry each extra
 * attribute under "name@@attribute". The parse helper supplies the document shell, so each test
 * passes only the Row markup.
 */
package com.raltalix.digivents.synchro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.raltalix.digivents.dto.SessioneCheckin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;

import java.io.ByteArrayInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParserFactory;

/** An Export.ashx document read into objects and into maps. */
@RunWith(RobolectricTestRunner.class)
public class ExportParseTest {

	/**
	 * Wraps rows in an XML declaration and a Rows root and runs a fresh SAX reader over the UTF-8
	 * bytes, so non-ASCII text such as à reaches the handler intact.
	 */
	private static void parse(String rows, ContentHandler handler) throws Exception {
		final String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?><Rows>" + rows + "</Rows>";
		final org.xml.sax.XMLReader reader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
		reader.setContentHandler(handler);
		reader.parse(new InputSource(new ByteArrayInputStream(xml.getBytes("UTF-8"))));
	}

	@Test
	public void rowsBecomeObjectsOfTheFieldTypes() throws Exception {
		final ObjectContentHandler h = new ObjectContentHandler(SessioneCheckin.class);
		// The first Row mixes every dataType SessioneCheckin uses, an empty date and a Field named
		// Unknown that the class has no property for; the parse still completes and the row is
		// built.
		parse("<Row><Field name=\"Id\" dataType=\"long\">12</Field>"
				+ "<Field name=\"Nome\">Sala à</Field>"
				+ "<Field name=\"BeaconsMajor\" dataType=\"long\">7</Field>"
				+ "<Field name=\"BeaconsMinor\" dataType=\"int\">8</Field>"
				+ "<Field name=\"Stato\" dataType=\"bool\">true</Field>"
				+ "<Field name=\"ValidoDal\" dataType=\"date\">2024-05-01T10:30:00</Field>"
				+ "<Field name=\"ValidoAl\" dataType=\"date\"></Field>"
				+ "<Field name=\"Unknown\" dataType=\"long\">3</Field></Row>"
				+ "<Row><Field name=\"Id\" dataType=\"long\">13</Field></Row>", h);
		final List<Object> res = h.getObject();
		assertEquals(2, res.size());
		final SessioneCheckin s = (SessioneCheckin) res.get(0);
		assertEquals(12L, s.getId());
		assertEquals("Sala à", s.getNome());
		assertEquals(7, s.getBeaconsMajor());
		assertEquals(8, s.getBeaconsMinor());
		assertTrue(s.isStato());
		// The T-separated date text carries no zone, so it equals the same wall-clock time parsed
		// by SimpleDateFormat in the default zone.
		assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2024-05-01 10:30:00"), s.getValidoDal());
		// An empty date element gives null, not a parse failure.
		assertEquals(null, s.getValidoAl());
		// The second Row holds only Id, showing that each Row starts a new object.
		assertEquals(13L, ((SessioneCheckin) res.get(1)).getId());
	}

	@Test
	public void rowsBecomeOrderedMapsWithAttributeKeys() throws Exception {
		final MapContentHandler h = new MapContentHandler();
		// Nome carries the extra attributes, while Archivio Web has a space in its name and a
		// titolo of false.
		parse("<Row><Field name=\"Id\" dataType=\"long\">1201</Field>"
				+ "<Field name=\"Nome\" dataType=\"string\" type=\"TESTO\" titolo=\"true\" preview=\"true\" label=\"Name\">Sala A</Field>"
				+ "<Field name=\"Archivio Web\" type=\"URL\" titolo=\"false\">http://x/a.zip</Field>"
				+ "<Field name=\"IdOggettoRelazionato\" dataType=\"longList\">1202, 1203</Field>"
				+ "<Field name=\"Prezzo\" dataType=\"double\">2.5</Field></Row>", h);
		final Map<String, Object> m = h.getMap().get(0);
		final List<String> names = new ArrayList<String>();
		for (String k : m.keySet()) {
			// Keys holding @@ are attribute entries; dropping them leaves the field names, which
			// must come back in document order.
			if (!k.contains("@@")) {
				names.add(k);
			}
		}
		assertEquals(Arrays.asList("Id", "Nome", "Archivio Web", "IdOggettoRelazionato", "Prezzo"), names);
		// Attribute values sit beside their field under name@@attribute: TESTO and Name stay
		// strings, while preview and titolo, given as true, come back as Boolean.TRUE.
		assertEquals("TESTO", m.get("Nome@@type"));
		assertEquals(Boolean.TRUE, m.get("Nome@@preview"));
		assertEquals(1201L, m.get("Id"));
		assertEquals("Sala A", m.get("Nome"));
		assertEquals(Boolean.TRUE, m.get("Nome@@titolo"));
		assertEquals("Name", m.get("Nome@@label"));
		// With titolo false, no Archivio Web@@titolo key is stored at all, so absence is what a
		// false titolo looks like in the map.
		assertFalse(m.containsKey("Archivio Web@@titolo"));
		// The comma-separated text 1202, 1203, space included, becomes a list of two Longs.
		assertEquals(Arrays.asList(1202L, 1203L), m.get("IdOggettoRelazionato"));
		// A double field gives a Double; zero tolerance works because 2.5 is exact in binary.
		assertEquals(2.5, (Double) m.get("Prezzo"), 0);
	}

	@Test
	public void zeroRowsGiveAnEmptyList() throws Exception {
		final MapContentHandler h = new MapContentHandler();
		// A Rows element with no Row still parses, and getMap gives an empty list rather than
		// null.
		parse("", h);
		assertEquals(0, h.getMap().size());
	}
}
