/*
 * Picks the first group whose tag equals CREDITS, ignoring case. With no groups or no match it
 * returns null, and the base list shows only its no-content notice.
 */
package com.raltalix.digivents.activities;

import com.raltalix.digivents.dto.ApplicationData;
import com.raltalix.digivents.dto.TipoOggetto;

/** The objects of the object type tagged CREDITS, listed as OggettoListaActivity does. */
public class CreditsActivity extends OggettoListaActivity
{
	@Override
	protected TipoOggetto getTipoOggetto() {
		if (ApplicationData.getGruppi() != null) {
			for (TipoOggetto to : ApplicationData.getGruppi()) {
				if ("CREDITS".equalsIgnoreCase(to.getTag()))
					return to;
			}
		}
		return null;
	}
}
