/*
 * Filled from JSON by field name; both getters return an empty string instead of null.
 */
package com.raltalix.digivents.dto;

/**
 * A parameter of the event (Tipo=ParametriEvento): Key and Value, never null.
 */
public class ParametroEvento {
	private String Key;
	private String Value;

	public String getKey() {
		return Key != null ? Key : "";
	}

	public String getValue() {
		return Value != null ? Value : "";
	}
}
