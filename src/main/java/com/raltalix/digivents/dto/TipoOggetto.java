/*
 * Describes one object type shown inside a function: display labels, flags for login, rating and
 * header, an order, and the list of its objects, each a map from field name to value. getOggetti
 * sorts that list before returning it, using sort hints stored in the first object as extra keys
 * ending in "@@ordineLista" and "@@tipoOrdinamento".
 */
package com.raltalix.digivents.dto;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class TipoOggetto {
	private long IdFunzione;
	private long IdTipoOggetto;
	private String NomeTipoOggetto;
	private String TipoBaseTipoOggetto;
	private boolean RichiediLogin;
	private long Id;
	private String Label;
	private String LabelTipoOggetto;
	private String Descrizione;
	private String Tag;
	private boolean Rating;
	private boolean MostraHeader;
	private long Ordine;
	
	/**
	 * getOggetti sorts this list in place, so each call reorders it for every holder of the
	 * reference.
	 */
	private List<Map<String,Object>> oggetti = new ArrayList<Map<String,Object>>();
	public long getIdFunzione() {
		return IdFunzione;
	}
	public void setIdFunzione(long idFunzione) {
		IdFunzione = idFunzione;
	}
	public long getIdTipoOggetto() {
		return IdTipoOggetto;
	}
	public void setIdTipoOggetto(long idTipoOggetto) {
		IdTipoOggetto = idTipoOggetto;
	}
	/**
	 * Picks the first non-blank of LabelTipoOggetto, then Label, and otherwise the raw
	 * NomeTipoOggetto, which may be null; e.g. LabelTipoOggetto "  " with Label "Speakers" gives
	 * "Speakers".
	 */
	public String getNomeTipoOggetto() {
		String nome = NomeTipoOggetto;
		
		if (LabelTipoOggetto!=null && LabelTipoOggetto.trim().length() > 0){
			nome = LabelTipoOggetto;
		}else if (Label!=null && Label.trim().length() > 0){
			nome = Label;
		}
		
		return nome;
	}
	/**
	 * Unlike getNomeTipoOggetto, this ignores both labels and never returns null.
	 */
	public String getNomeTipoOggettoOrg() {
		return NomeTipoOggetto==null?"":NomeTipoOggetto;
	}
	public void setNomeTipoOggetto(String nomeTipoOggetto) {
		NomeTipoOggetto = nomeTipoOggetto;
	}
	public long getId() {
		return Id;
	}
	public void setId(long id) {
		Id = id;
	}
	/**
	 * Sorts the stored list in place on every call and returns that same list; an empty list is
	 * returned unchanged.
	 */
	public List<Map<String, Object>> getOggetti() {
		if(oggetti.size()>0){
			// the sort field is the one flagged with "@@ordineLista" in the first object
			Map<String,Object> firstMap = oggetti.get(0);
			String ordineLista = null;
			Boolean ordineListaFlag = null;
			
			boolean ascending = true;
			// Stops at the first key with the suffix whose flag is Boolean true; keys whose flag
			// is false or null are skipped. The flag value must be a Boolean, since it is cast
			// directly.
			for (String key:firstMap.keySet()){
				if (key.endsWith("@@ordineLista")){
					ordineListaFlag = (Boolean)(firstMap.get(key));
					if (ordineListaFlag!=null && ordineListaFlag==true){
						// Takes the part before "@@", e.g. "Ordine@@ordineLista" sorts by the
						// "Ordine" field.
						ordineLista = key.split("@@")[0];
						// The direction is read from "<field>@@tipoOrdinamento" of the sorted field.
						// Only a value other than "asc" (case-insensitive) makes it descending; a
						// missing value keeps it ascending.
						String tipoOrdinamento = (String)firstMap.get(ordineLista + "@@tipoOrdinamento");
						if (tipoOrdinamento!=null &&  !tipoOrdinamento.equalsIgnoreCase("asc"))
							ascending = false; 
					}
					if (ordineLista!=null)
						break;
				}
			}
			
			if (ordineLista!=null){
				final String key = ordineLista;
				final boolean ascending_ = ascending;
				Collections.sort(oggetti, new Comparator<Map<String, Object>>() {
		            @Override
		            public int compare(Map<String, Object> obj1, Map<String, Object> obj2) {
		                int cmpResult = 0;
						// Any failure while comparing, such as a missing value or one that is not
						// Comparable, is printed, and the pair is treated as equal.
						try {
							@SuppressWarnings("unchecked")
							Comparable comparable1 = ((Comparable)obj1.get(key));
							@SuppressWarnings("unchecked")
							Comparable comparable2 = ((Comparable)obj2.get(key));
							// Descending order comes from swapping the operands rather than
							// negating the result.
							if (ascending_)
								cmpResult = comparable1.compareTo(comparable2);
							else 
								cmpResult = comparable2.compareTo(comparable1);
							
						} catch (Exception e) {
							e.printStackTrace();
						}
		                return cmpResult;
		            }
				});
			}
		}
		return oggetti;
	}
	public void setOggetti(List<Map<String, Object>> oggetti) {
		this.oggetti = oggetti;
	}
	public String getTipoBaseTipoOggetto() {
		return TipoBaseTipoOggetto;
	}
	public void setTipoBaseTipoOggetto(String tipoBaseTipoOggetto) {
		TipoBaseTipoOggetto = tipoBaseTipoOggetto;
	}
	public long getOrdine() {
		return Ordine;
	}
	public void setOrdine(long ordine) {
		Ordine = ordine;
	}
	public String getDescrizione() {
		return Descrizione;
	}
	public void setDescrizione(String descrizione) {
		Descrizione = descrizione;
	}
	public String getLabelTipoOggetto() {
		return LabelTipoOggetto;
	}
	public void setLabelTipoOggetto(String labelTipoOggetto) {
		LabelTipoOggetto = labelTipoOggetto;
	}
	public String getLabel() {
		return Label;
	}
	public void setLabel(String label) {
		Label = label;
	}
	public boolean isRichiediLogin() {
		return RichiediLogin;
	}
	public void setRichiediLogin(boolean richiediLogin) {
		RichiediLogin = richiediLogin;
	}
	public String getTag() {
		return Tag;
	}
	public void setTag(String tag) {
		Tag = tag;
	}
	public boolean isRating() {
		return Rating;
	}
	public void setRating(boolean rating) {
		Rating = rating;
	}
	public boolean isMostraHeader() {
		return MostraHeader;
	}
	public void setMostraHeader(boolean mostraHeader) {
		MostraHeader = mostraHeader;
	}
	
	
}
