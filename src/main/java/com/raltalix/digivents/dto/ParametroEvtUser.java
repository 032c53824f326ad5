/*
 * Describes an extra user parameter of an event. Its numeric kind code maps to an enum, and its
 * label is a JSON array of per-culture entries from which one text is picked for a culture.
 */
package com.raltalix.digivents.dto;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ParametroEvtUser
{
	public enum ParametriEvtUserType
	{
		STRING,
		TEXTAREA,
		DATETIME,
		LISTA,
		URL
	}
	private long Id;
	private String Key;
	private long IdTipo;
	private long IdOrdine;
	private String Label;


	public long getId()
	{
		return Id;
	}
	public String getKey()
	{
		return Key;
	}

	/**
	 * Maps codes 1 to 5 to the enum in declared order, e.g. IdTipo 3 gives DATETIME; any other
	 * code returns null.
	 */
	public ParametriEvtUserType getTipo()
	{
		ParametriEvtUserType tipo = null;
		switch(new Long(IdTipo).intValue())	{
			case 1 :
				tipo = ParametriEvtUserType.STRING;
				break;
			case 2 :
				tipo = ParametriEvtUserType.TEXTAREA;
				break;

			case 3 :
				tipo = ParametriEvtUserType.DATETIME;
				break;
			case 4 :
				tipo = ParametriEvtUserType.LISTA;
				break;
			case 5 :
				tipo = ParametriEvtUserType.URL;
				break;
		}
		return tipo;
	}

	public long getIdOrdine()
	{
		return IdOrdine;
	}
	/**
	 * Uses the app-wide language held in ApplicationData.LINGUA.
	 */
	public String getLabel() {
		return getLabel(ApplicationData.LINGUA);
	}
	public String getLabel(String culture)
	{
		String label = "";
		if (Label!=null && !Label.isEmpty()){
			try {
				JSONArray labels = new JSONArray(Label);
				// There is no break, so if several entries match the culture case-insensitively,
				// the last one wins.
				for(int i = 0; i<labels.length();i++){
					JSONObject label_ = labels.getJSONObject(i);
					if (label_.has("Culture") && label_.getString("Culture").equalsIgnoreCase(culture) && label_.has("Valore"))
					{
						label = label_.getString("Valore");
					}

				}

				// fall back to the first entry when no culture matches
				if (label.isEmpty() && labels.length()>0){
					label = labels.getJSONObject(0).getString("Valore");
				}

			} catch (JSONException e) {
				// Reached on malformed JSON, or in the fallback when the first entry lacks
				// "Valore"; the label then stays empty instead of an exception escaping.
				label = "";
			}
		}

		return  label;

	}



}
