/*
 * Builds the list of rows a parse yields, one insertion-ordered map per row, through the hooks it
 * overrides from BaseContentHandler. The list exists only after createResultList has run, so
 * addResultObject needs that call first. Every row object is a PositionPreserveMap, which is why
 * the casts in setProperty and addResultObject hold.
 */
package com.raltalix.digivents.synchro;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Content handler that reads each row into a PositionPreserveMap, in document order: the value
 * under the field's name, followed by its attributes under "name@@attribute". The flags preview,
 * invisible, titolo, ordineLista, zoom and fullWidth are put (as Boolean.TRUE) only when "true";
 * type, group, label, allineamento and tipoOrdinamento only when given and not empty.
 */
public class MapContentHandler extends BaseContentHandler {

	/**
	 * Stays null until createResultList runs; a second call replaces the list and drops the rows
	 * gathered before it.
	 */
	private List<Map<String, Object>> res = null;

	@Override
	protected void createResultList() {
		res = new ArrayList<Map<String, Object>>();
	}

	@Override
	protected Object createNewObject() {
		return new PositionPreserveMap<String, Object>();
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void addResultObject(Object obj) {
		res.add((Map<String, Object>) obj);
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void setProperty(Object obj, String name, Object value, String type, String preview, String group, String invisible, String titolo,
			String ordineLista, String label, String zoom, String fullWidth, String allineamento, String tipoOrdinamento) {
		final Map<String, Object> map = (Map<String, Object>) obj;
		// The value goes in before its attributes, so iteration yields it first. A repeated name
		// overwrites the value in place and keeps its first position, and attributes not given the
		// second time keep their earlier values.
		map.put(name, value);
		text(map, name, "type", type);
		flag(map, name, "preview", preview);
		text(map, name, "group", group);
		flag(map, name, "invisible", invisible);
		flag(map, name, "titolo", titolo);
		flag(map, name, "ordineLista", ordineLista);
		text(map, name, "label", label);
		flag(map, name, "zoom", zoom);
		flag(map, name, "fullWidth", fullWidth);
		text(map, name, "allineamento", allineamento);
		text(map, name, "tipoOrdinamento", tipoOrdinamento);
	}

	private static void flag(Map<String, Object> map, String name, String attr, String v) {
		// Any letter case counts, so "TRUE" also adds the key; "false", null or any other text
		// adds no key at all rather than Boolean.FALSE.
		if ("true".equalsIgnoreCase(v)) {
			map.put(name + "@@" + attr, Boolean.TRUE);
		}
	}

	private static void text(Map<String, Object> map, String name, String attr, String v) {
		// Only null and length zero are skipped, so whitespace such as " " is still stored.
		if (v != null && v.length() > 0) {
			map.put(name + "@@" + attr, v);
		}
	}

	/**
	 * Gets the parsed rows; null when no parse started.
	 */
	public List<Map<String, Object>> getMap() {
		return res;
	}
}
