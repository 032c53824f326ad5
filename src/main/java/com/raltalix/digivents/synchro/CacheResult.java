/*
 * Holds the outcome of one section check: whether cached content may be used, the freshly read
 * update date, and the section. The date is null when offline and the epoch after a failed
 * comparison. CacheControl creates these and reads them back in aggiornaCache.
 */
package com.raltalix.digivents.synchro;

import java.util.Date;

public class CacheResult {
	private boolean useCache;
	private Date ultimoAggiornamento;
	private SezioneCache sezione;
	
	
	public CacheResult(boolean useCache, Date ultimoAggiornamento, SezioneCache sezione) {
		super();
		this.useCache = useCache;
		this.ultimoAggiornamento = ultimoAggiornamento;
		this.sezione = sezione;
	}
	
	public boolean isUseCache() {
		return useCache;
	}
	public void setUseCache(boolean useCache) {
		this.useCache = useCache;
	}
	public Date getUltimoAggiornamento() {
		return ultimoAggiornamento;
	}
	public void setUltimoAggiornamento(Date ultimoAggiornamento) {
		this.ultimoAggiornamento = ultimoAggiornamento;
	}
	public SezioneCache getSezione() {
		return sezione;
	}
	public void setSezione(SezioneCache sezione) {
		this.sezione = sezione;
	}
	
}
