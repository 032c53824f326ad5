/*
 * Turns streamed XML rows into objects through four subclass hooks called in a fixed order:
 * createResultList at document start, createNewObject at each Row start, setProperty at each Field
 * end, addResultObject at each Row end. Field text is gathered between start and end, parsed by
 * its dataType, then, unless the row object is a Map, converted to the type of the Java field of
 * that name. Per-row state lives in fields, so one instance serves one parse at a time.
 */
package com.raltalix.digivents.synchro;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.DefaultHandler;

import java.lang.reflect.Field;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * SAX reader of the server's Export.ashx replies. The format:
 *
 * <pre>
 * &lt;?xml version="1.0" encoding="utf-8"?&gt;
 * &lt;Rows&gt;
 *   &lt;Row&gt;
 *     &lt;Field name="Id" dataType="long"&gt;1201&lt;/Field&gt;
 *     &lt;Field name="Nome" dataType="string" type="TESTO" titolo="true" preview="true"&gt;Sala A&lt;/Field&gt;
 *     &lt;Field name="Data" dataType="date" type="DATA"&gt;2024-05-01T10:00:00&lt;/Field&gt;
 *     &lt;Field name="IdOggettoRelazionato" dataType="longList"&gt;1202,1203&lt;/Field&gt;
 *   &lt;/Row&gt;
 * &lt;/Rows&gt;
 * </pre>
 *
 * <ul>
 * <li>Rows is the root, Row one record, Field one property. Zero rows: {@code <Rows/>}.</li>
 * <li>Field attribute {@code name} (may contain spaces); {@code dataType}, one of string, long,
 * int, bool, date, double, longList (missing = string); and the optional attributes handed to
 * setProperty: type, preview, group, invisible, titolo, ordineLista, label, zoom, fullWidth,
 * allineamento, tipoOrdinamento. Flag attributes count only as "true".</li>
 * <li>Values: date yyyy-MM-dd'T'HH:mm:ss; bool true/false; longList comma-separated; the empty
 * text of a type other than string is null.</li>
 * <li>Rows read into objects name the Java field (case-sensitive); each value is then converted
 * to the field's declared type (long/Long, int/Integer, double/Double, boolean/Boolean, Date,
 * String, List&lt;Long&gt;).</li>
 * </ul>
 * Any value that cannot be converted stops the parse with a SAXException.
 */
public abstract class BaseContentHandler extends DefaultHandler {

	/**
	 * SimpleDateFormat is not thread-safe; it is used only by this instance's parse and convert.
	 */
	private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
	private Object current;
	private Attributes field;
	/**
	 * Non-null only between a Field's start and end, which is how characters ignores whitespace
	 * between rows.
	 */
	private StringBuilder text;

	protected abstract void createResultList();

	protected abstract Object createNewObject();

	protected abstract void addResultObject(Object obj);

	protected abstract void setProperty(Object obj, String name, Object value, String type, String preview, String group, String invisible,
			String titolo, String ordineLista, String label, String zoom, String fullWidth, String allineamento, String tipoOrdinamento);

	@Override
	public void startDocument() {
		createResultList();
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		if ("Row".equals(qName)) {
			current = createNewObject();
		} else if ("Field".equals(qName)) {
			// Copied because a SAX parser may reuse the Attributes object once startElement
			// returns, and the values are read again in endElement.
			field = new AttributesImpl(attributes);
			text = new StringBuilder();
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		if (text != null) {
			// The parser may deliver one text in several pieces, so they are appended.
			text.append(ch, start, length);
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		if ("Field".equals(qName)) {
			final String name = field.getValue("name");
			Object value = parse(field.getValue("dataType"), text.toString());
			// Map rows skip conversion and keep the value as parsed.
			if (!(current instanceof Map)) {
				// getDeclaredField sees only the class's own fields, so an inherited or unknown
				// name keeps the parsed value.
				final Field f = declaredField(current.getClass(), name);
				if (f != null) {
					value = convert(value, f.getType());
				}
			}
			setProperty(current, name, value, field.getValue("type"), field.getValue("preview"), field.getValue("group"),
					field.getValue("invisible"), field.getValue("titolo"), field.getValue("ordineLista"), field.getValue("label"),
					field.getValue("zoom"), field.getValue("fullWidth"), field.getValue("allineamento"), field.getValue("tipoOrdinamento"));
			field = null;
			text = null;
		} else if ("Row".equals(qName)) {
			addResultObject(current);
			current = null;
		}
	}

	private Object parse(String dataType, String s) throws SAXException {
		if (dataType == null || "string".equals(dataType)) {
			// String text keeps its whitespace, and empty text stays an empty string rather than
			// null.
			return s;
		}
		s = s.trim();
		if (s.isEmpty()) {
			return null;
		}
		try {
			switch (dataType) {
			case "long":
				return Long.valueOf(s);
			case "int":
				return Integer.valueOf(s);
			case "double":
				return Double.valueOf(s);
			case "bool":
				// Anything but true (ignoring case) gives false, so bool never fails.
				return Boolean.valueOf(s);
			case "date":
				return dateFormat.parse(s);
			case "longList":
				return longList(s);
			default:
				throw new SAXException("Unknown dataType " + dataType);
			}
		} catch (NumberFormatException | ParseException e) {
			throw new SAXException("Bad " + dataType + " value: " + s, e);
		}
	}

	/**
	 * Blank items are skipped, so "1202, ,1203" gives [1202, 1203]; a non-number item throws
	 * NumberFormatException, which parse turns into a SAXException.
	 */
	private static List<Long> longList(String s) {
		final List<Long> res = new ArrayList<Long>();
		for (String p : s.split(",")) {
			if (p.trim().length() > 0) {
				res.add(Long.valueOf(p.trim()));
			}
		}
		return res;
	}

	/** The value in the field's declared type. */
	private Object convert(Object v, Class<?> t) throws SAXException {
		// Primitive targets never pass isInstance, so a Long bound for a long field goes on to the
		// branches below.
		if (v == null || t.isInstance(v)) {
			return v;
		}
		try {
			final String s = v.toString().trim();
			if (t == long.class || t == Long.class) {
				return v instanceof Number ? ((Number) v).longValue() : Long.valueOf(s);
			} else if (t == int.class || t == Integer.class) {
				// Example: a value sent as long 5 into an int field gives Integer 5 through
				// intValue; sent as the string "5", Integer.valueOf gives the same.
				return v instanceof Number ? ((Number) v).intValue() : Integer.valueOf(s);
			} else if (t == double.class || t == Double.class) {
				return v instanceof Number ? ((Number) v).doubleValue() : Double.valueOf(s);
			} else if (t == boolean.class || t == Boolean.class) {
				return Boolean.valueOf(s);
			} else if (t == Date.class) {
				return dateFormat.parse(s);
			} else if (t == String.class) {
				// A date sent into a String field is formatted back as yyyy-MM-dd'T'HH:mm:ss;
				// other values give their trimmed toString.
				return v instanceof Date ? dateFormat.format((Date) v) : s;
			} else if (t == List.class) {
				// Matches only a field declared as List; a longList value already passed
				// isInstance above, so this turns a single value such as Long 7 into [7].
				return longList(s);
			}
		} catch (NumberFormatException | ParseException e) {
			throw new SAXException("Cannot convert " + v + " to " + t.getSimpleName(), e);
		}
		// Any other declared type receives the parsed value unchanged.
		return v;
	}

	private static Field declaredField(Class<?> c, String name) {
		try {
			return c.getDeclaredField(name);
		} catch (NoSuchFieldException e) {
			return null;
		}
	}
}
